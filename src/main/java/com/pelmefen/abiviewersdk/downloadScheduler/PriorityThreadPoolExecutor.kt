package com.pelmefen.abiviewersdk.downloadScheduler

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Six fixed threads. The 20 is only the queue's initial capacity, and it grows without bound, so
 * the pool never exceeds six.
 */
internal class PriorityThreadPoolExecutor : ThreadPoolExecutor(6, 6, 0L, TimeUnit.MILLISECONDS, PriorityBlockingQueue(20, TaskComparator())) {

    // submit() queues a FutureTask; this one keeps the task so that TaskComparator can order it.
    override fun <T> newTaskFor(callable: Callable<T>): RunnableFuture<T> = TaskFuture(callable)

    class TaskFuture<T>(val task: Callable<T>) : FutureTask<T>(task) {
        override fun toString(): String = task.toString()
    }
}
