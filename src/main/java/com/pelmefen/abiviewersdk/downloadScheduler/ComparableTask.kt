package com.pelmefen.abiviewersdk.downloadScheduler

/**
 * A Task ordered by priority in the TaskScheduler queue: the higher the priority, the sooner it runs.
 */
abstract class ComparableTask<TResult>(tag: String?, weight: Int, priority: Int) :
    Task<TResult>(tag, weight, priority), Comparable<ComparableTask<*>> {

    override fun compareTo(other: ComparableTask<*>): Int = other.priority.compareTo(priority)
}
