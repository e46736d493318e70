package com.pelmefen.abiviewersdk.downloadScheduler

import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Six fixed threads. The 20 is only the queue's initial capacity, and it grows without bound, so
 * the pool never exceeds six.
 */
internal class PriorityThreadPoolExecutor : ThreadPoolExecutor(6, 6, 0L, TimeUnit.MILLISECONDS, PriorityBlockingQueue(20, TaskComparator()))
