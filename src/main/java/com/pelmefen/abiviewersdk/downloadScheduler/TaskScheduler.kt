package com.pelmefen.abiviewersdk.downloadScheduler

@Suppress("unused")
class TaskScheduler {

    private val executor = PriorityThreadPoolExecutor()

    // Tasks scheduled and not yet reported done (taskDone), queued and running ones alike.
    private val pending = java.util.concurrent.atomic.AtomicInteger()

    fun schedule(task: Task<*>) {
        // After cancelAll the executor is shut down, so tasks scheduled later are silently
        // dropped.
        if(executor.isShutdown) return
        pending.incrementAndGet()
        executor.submit(task)
    }

    fun cancelAll() {
        pending.addAndGet(-executor.shutdownNow().size)
    }

    fun taskDone() {
        pending.decrementAndGet()
    }

    /**
     * Puts the queued tasks back in priority order once their priorities changed.
     */
    fun reorder() {
        val queued = ArrayList<java.lang.Runnable>()
        executor.queue.drainTo(queued)
        executor.queue.addAll(queued)
    }

    fun getQueue():List<java.lang.Runnable>{
        return executor.queue.toList()
    }

    /**
     * Counts the tasks not yet done, queued ones included.
     */
    fun size():Int{
        return pending.get()
    }
}
