package com.pelmefen.abiviewersdk.downloadScheduler

import java.util.Comparator

class TaskComparator : Comparator<java.lang.Runnable> {

    /**
     * Only two ComparableTask instances are ordered. Any other pair compares equal.
     */
    override fun compare(for1: java.lang.Runnable, for2: java.lang.Runnable): Int {
        var result = 0
        if (for1 is ComparableTask && for2 is ComparableTask) {
            result = for1.compareTo(for2)
        }
        return result
    }
}
