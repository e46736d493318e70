package com.pelmefen.abiviewersdk.downloadScheduler

@Suppress("unused")
class TaskScheduler {

    private val executor = PriorityThreadPoolExecutor()

    fun schedule(task: Task<*>) {
        // After cancelAll the executor is shut down, so tasks scheduled later are silently
        // dropped.
        if(executor.isShutdown) return
        executor.submit(task)
    }

    fun cancelAll() {
        executor.shutdownNow()
    }

    fun getQueue():List<java.lang.Runnable>{
        return executor.queue.toList()
    }

    /**
     * Counts only threads actively running tasks, not queued ones.
     */
    fun size():Int{
        return executor.activeCount
    }
}
