package com.pelmefen.abiviewersdk.downloadScheduler

import java.util.Comparator

class TaskComparator : Comparator<java.lang.Runnable> {

    /**
     * Only two queued ComparableTask instances are ordered. Any other pair compares equal.
     */
    override fun compare(o1: java.lang.Runnable, o2: java.lang.Runnable): Int {
        var result = 0
        val task1 = (o1 as? PriorityThreadPoolExecutor.TaskFuture<*>)?.task
        val task2 = (o2 as? PriorityThreadPoolExecutor.TaskFuture<*>)?.task
        if (task1 is ComparableTask && task2 is ComparableTask) {
            result = task1.compareTo(task2)
        }
        return result
    }
}
