/*
 * Checks that a TaskScheduler with every worker busy hands out queued tasks by descending
 * priority. Six gated Job tasks fill the workers. Three ungated ones are then queued with
 * priorities 1, 9 and 5. Releasing one gate lets that worker finish busy0 and then take the queue
 * in the order high, mid, low.
 */
package com.pelmefen.abiviewersdk.downloadScheduler

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TaskSchedulerTest {

    /**
     * Job waits up to 5 seconds on its gate when it has one, then records its tag in the shared
     * list, marks itself COMPLETED and returns the tag. A null gate lets it run at once.
     */
    private class Job(tag: String, priority: Int, val done: MutableList<String>, val gate: CountDownLatch?) :
        ComparableTask<String>(tag, 1, priority) {
        override fun run(): String {
            gate?.await(5, TimeUnit.SECONDS)
            done.add(tag)
            setResult(TaskCompleteResult.COMPLETED)
            return tag
        }
    }

    @Test
    fun queuedTasksRunHighestPriorityFirst() {
        // The list is synchronized because worker threads add to it while the test thread polls
        // its size.
        val done = Collections.synchronizedList(ArrayList<String>())
        val gates = List(6) { CountDownLatch(1) }
        val scheduler = TaskScheduler()
        // Occupy the six workers, then queue three tasks out of order.
        gates.forEachIndexed { i, gate -> scheduler.schedule(Job("busy$i", 0, done, gate)) }
        scheduler.schedule(Job("low", 1, done, null))
        scheduler.schedule(Job("high", 9, done, null))
        scheduler.schedule(Job("mid", 5, done, null))
        // One worker frees up and takes the queued tasks one after another.
        gates[0].countDown()
        val end = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 seconds until four tags arrive. The assertion runs even if
        // the deadline passes, so a slow or misordered scheduler fails on the list contents.
        while (done.size < 4 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(listOf("busy0", "high", "mid", "low"), done.toList())
        // Releases the five remaining gates so their workers do not sit out the full 5-second
        // await after the test.
        gates.forEach { it.countDown() }
    }
}
