/*
 * Tests how a DownloadStage derives its final result from its tasks. Stage is a minimal subclass:
 * it counts one unit of total size per task and adds each successful task's weight to its
 * downloaded size. It schedules FakeTasks on the TaskScheduler it builds and records every
 * onStageComplete result. FakeTask returns scripted HTTP codes, reports failures through
 * onTaskFail and reports completion through onTaskFinish. The retries and the COMPLETE,
 * COMPLETE_WITH_ERRORS, FAILED or INTERRUPTED outcome therefore come from the stage's own code.
 */
package com.pelmefen.abiviewersdk.issue.download.stage

import com.pelmefen.abiviewersdk.downloadScheduler.Task.TaskCompleteResult
import com.pelmefen.abiviewersdk.downloadScheduler.TaskScheduler
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManagerService
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult.COMPLETE
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult.COMPLETE_WITH_ERRORS
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult.FAILED
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult.INTERRUPTED
import com.pelmefen.abiviewersdk.issue.download.task.HttpTask
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestType
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloadStageTest {

    /**
     * DownloadStage is given a freshly constructed IssueDownloadManagerService that is never
     * started.
     */
    private class Stage(private val tasks: List<FakeTask>) : DownloadStage(IssueDownloadManagerService()) {
        var downloaded = 0L
        val results = mutableListOf<DownloadStageResult>()
        lateinit var scheduler: TaskScheduler
        /**
         * Progress is counted in task units: the total is the number of tasks, and the downloaded
         * size is the summed weight of the successful tasks.
         */
        override val stageDownloadedSize get() = downloaded
        override val stageTotalSize get() = tasks.size.toLong()
        override val stageName = "TEST"
        override fun buildStage() = TaskScheduler()
        /**
         * Keeps the scheduler for FakeTask.onTaskFinish. Each task gets its stage before it is
         * scheduled, so a fast worker never reaches after or onTaskFinish with the lateinit stage
         * unset.
         */
        override fun populateStage(stageScheduler: TaskScheduler?) {
            scheduler = stageScheduler!!
            tasks.forEach { it.stage = this; scheduler.schedule(it) }
        }

        /**
         * Executes with sequence 0 and a listener that appends each result, then returns the stage
         * for chaining.
         */
        fun start() = apply {
            execute(object : DownloadStageCompleteListener {
                override fun onStageComplete(result: DownloadStageResult, executionSeq: Int) { results.add(result) }
            }, 0)
        }
    }

    /** Answers its n-th run with codes[n] (the last one repeating), once [open]. */
    private class FakeTask(vararg val codes: Int, val open: AtomicBoolean = AtomicBoolean(true)) : HttpTask(null, 1, 3, 0) {
        lateinit var stage: Stage
        val runs = AtomicInteger()
        var finished = 0

        /**
         * Busy-waits with Thread.yield and no timeout until open is true. The run counter is then
         * read and incremented atomically, so each run takes the next code.
         */
        override fun run(): HttpResponse {
            while (!open.get()) Thread.yield()
            val code = codes[runs.getAndIncrement().coerceAtMost(codes.lastIndex)]
            // The response carries only a request and the scripted code; nothing is fetched from
            // the URL.
            return HttpResponse(HttpRequest.Builder("https://cdn.viewer.example/f", HttpRequestType.GET).build()).apply { responseCode = code }
        }

        /**
         * A success marks the task COMPLETED and adds its weight to the stage. A failure marks it
         * FAILED and hands the response to the stage under ISSUE, which leaves retrying and any
         * pause of that issue to the stage.
         */
        override fun after(runResult: HttpResponse) {
            if (runResult.isHttpSuccessCode) {
                setResult(TaskCompleteResult.COMPLETED)
                stage.downloaded += weight
            } else {
                setResult(TaskCompleteResult.FAILED)
                stage.onTaskFail(ISSUE, this, runResult)
            }
        }

        /**
         * finished lets the test see that a task is done. The stage is then told with its kept
         * scheduler and this task's weight.
         */
        override fun onTaskFinish() {
            finished++
            stage.onTaskFinish(stage.scheduler, this, weight)
        }
    }

    /**
     * settle ignores runUntil's result, because the assertion on results that follows fails anyway
     * if nothing arrived.
     */
    private fun Stage.settle() = apply { AppHost.runUntil { results.isNotEmpty() } }

    @Test
    fun stageReportsOnceAllItsTasksAreDoneRetryingFailuresByThePolicy() {
        AppHost.start(RuntimeEnvironment.getApplication())
        val issues = IssueDataManager.getInstance()
        // An empty stage reports COMPLETE as soon as it is executed.
        assertEquals(listOf(COMPLETE), Stage(emptyList()).start().results)

        val gate = AtomicBoolean(false)
        val quick = FakeTask(200)
        Stage(listOf(quick, FakeTask(200, open = gate))).start().apply {
            AppHost.runUntil { quick.finished == 1 }
            // While the gated task spins, the stage has reported nothing: it waits for all of its
            // tasks, not just the first to finish.
            assertEquals("pending while a task runs", emptyList<DownloadStageResult>(), results)
            gate.set(true)
            assertEquals(listOf(COMPLETE), settle().results)
        }

        // Server errors are retried up to the fail count, without stopping the issue.
        val flaky = FakeTask(500, 500, 200)
        val broken = FakeTask(500)
        // One success, one that recovers on its third try and one that never succeeds give
        // COMPLETE_WITH_ERRORS.
        assertEquals(listOf(COMPLETE_WITH_ERRORS), Stage(listOf(FakeTask(200), flaky, broken)).start().settle().results)
        // Both stop after three runs: flaky because its third answer is 200, broken because its
        // retries end there.
        assertEquals(listOf(3, 3), listOf(flaky.runs.get(), broken.runs.get()))
        // When the only task exhausts its retries, the stage reports FAILED rather than
        // COMPLETE_WITH_ERRORS.
        assertEquals(listOf(FAILED), Stage(listOf(FakeTask(500))).start().settle().results)

        // Other errors are retried too; once the retries run out the issue's download pauses.
        val denied = FakeTask(403)
        // The stage result is not checked here; only the run count and the issue's state are.
        Stage(listOf(FakeTask(200), denied)).start().settle()
        assertEquals(3, denied.runs.get())
        // The pause triggered by the exhausted 403 retries lands the issue in READABLE.
        assertTrue(AppHost.runUntil { issues.getIssueLocalState(ISSUE).state == IIssueLocalState.State.READABLE })

        val held = AtomicBoolean(false)
        Stage(listOf(FakeTask(200, open = held), FakeTask(200, open = held))).start().apply {
            // Interrupts while both tasks are still held. Releasing them afterwards lets them
            // finish, yet the stage reports INTERRUPTED instead of COMPLETE.
            interrupt()
            held.set(true)
            assertEquals(listOf(INTERRUPTED), settle().results)
        }
    }

    companion object {
        /**
         * The issue id passed to onTaskFail and checked for the pause.
         */
        const val ISSUE = "STAGE-TEST"
    }
}
