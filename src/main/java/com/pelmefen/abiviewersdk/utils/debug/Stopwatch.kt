package com.pelmefen.abiviewersdk.utils.debug

import timber.log.Timber

/**
 * Logs elapsed times of a named job: split() marks a lap, logLastSplit() logs the last lap and
 * logTotalTime() the time from start() to the last split.
 */
class Stopwatch private constructor(private val name: String) {

    private var startTime = 0L
    private var lastSplitTime = 0L
    private var lastSplitDuration = 0L
    private var lastSplitLabel: String? = null

    fun start(): Stopwatch {
        startTime = now()
        lastSplitTime = startTime
        return this
    }

    fun split(label: String? = null): Stopwatch {
        val time = now()
        lastSplitDuration = time - lastSplitTime
        lastSplitTime = time
        lastSplitLabel = label
        return this
    }

    fun logLastSplit() {
        Timber.d("[%s] %s: %d ms", name, lastSplitLabel ?: "split", lastSplitDuration)
    }

    fun logTotalTime() {
        Timber.d("[%s] total: %d ms", name, lastSplitTime - startTime)
    }

    private fun now() = System.nanoTime() / 1_000_000

    companion object {
        fun create(name: String): Stopwatch = Stopwatch(name)
    }
}
