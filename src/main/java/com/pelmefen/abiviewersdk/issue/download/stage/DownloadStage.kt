/*
 * Runs one stage of an issue download as a batch of tasks in a TaskScheduler, and reports a single
 * result to a listener when the batch drains. The subclass builds the scheduler when the object is
 * constructed, then fills it when execute() is called. Each task reports back through onTaskFail,
 * which may put the task back in the queue, and through onTaskFinish, which decides the final
 * state once the queue is empty. The listener, the sequence number, the failure list and the
 * interrupt flag are all shared between these calls.
 */
package com.pelmefen.abiviewersdk.issue.download.stage

import com.pelmefen.abiviewersdk.downloadScheduler.Task
import com.pelmefen.abiviewersdk.downloadScheduler.TaskScheduler
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManager
import com.pelmefen.abiviewersdk.issue.download.IssueDownloadManagerService
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult
import com.pelmefen.abiviewersdk.issue.download.task.HttpTask
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestError
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpResponse
import timber.log.Timber

abstract class DownloadStage(serviceInstance: IssueDownloadManagerService) {
    interface DownloadStageCompleteListener {
        fun onStageComplete(result: DownloadStageResult, executionSeq: Int)
    }

    /**
     * Set by execute() and read by onTaskFinish, so execute() must be called before any task can
     * finish.
     */
    private var mDownloadStageCompleteListener: DownloadStageCompleteListener? = null

    val service: IssueDownloadManagerService = serviceInstance

    /**
     * Execution result
     */
    var stageState = DownloadStageResult.PENDING
        private set

    /**
     * Stage scheduler
     */
    private var stageScheduler: TaskScheduler?

    /**
     * List of tasks that have failed
     */
    private val failures = mutableListOf<Task<*>>()

    /**
     * Flag set when the stage is interrupted
     */
    private var mInterrupted = false

    /**
     * Execution Sequence of the stage
     */
    private var seq = 0

    /**
     * A positive downloaded size is what separates a finished stage marked COMPLETE or
     * COMPLETE_WITH_ERRORS from one marked FAILED.
     */
    abstract val stageDownloadedSize: Long
    abstract val stageTotalSize: Long
    abstract val stageName: String

    /**
     * Called from the base-class init block, which runs before any subclass property initializers,
     * so an override must not rely on subclass state.
     */
    protected abstract fun buildStage(): TaskScheduler
    protected abstract fun populateStage(stageScheduler: TaskScheduler?)

    /**
     * Only sets a flag besides cancelling the queue; INTERRUPTED is recorded later, by
     * onTaskFinish, when the queue drains.
     */
    fun interrupt() {
        Timber.d("Interrupt stage $stageName...")
        stageScheduler?.cancelAll()
        mInterrupted = true
    }

    fun execute(listener: DownloadStageCompleteListener?, seq: Int) {
        mDownloadStageCompleteListener = listener

        this.seq = seq

        populateStage(stageScheduler)

        // A stage with nothing to download finishes at once. If the scheduler is null, size()
        // gives null, the check fails, and the listener is never called here.
        if (stageScheduler?.size() == 0 && stageState == DownloadStageResult.PENDING) {
            stageState = DownloadStageResult.COMPLETE
            listener?.onStageComplete(stageState, seq)
        }
    }

    fun onTaskFail(issueId: String?, task: HttpTask, response: HttpResponse) {
        Timber.d("failed task ${task.tag} with result ${response.responseCode} wasSuccessfull ${response.wasSuccessful()}")

        // A missing error code and any non-retryable error both go to retryDownload, which
        // interrupts the whole issue once retries run out. Only a 500 reply with a retryable error
        // just records the failure. For example, with maxFailCount 3, the third such failure lands
        // in failures.
        when {
            response.error == null -> retryDownload(issueId, task)
            response.error != HttpRequestError.INTERRUPTED && response.error != HttpRequestError.MALFORMED_URL_EXCEPTION && checkRetryPolicy(response) -> {
                // Server errors are retried without interrupting the issue download
                task.incrementFailCount()
                if (task.isReschedulable()) {
                    if (stageScheduler != null) {
                        Timber.w("Task $task re-scheduled issueId: $issueId")
                        stageScheduler?.schedule(task)
                    } else {
                        Timber.w("Task $task cannot be re-scheduled, the scheduler was dead")
                        failures.add(task)
                    }
                } else {
                    Timber.w("Fail count reached for task $task issueId $issueId")
                    failures.add(task)
                }
            }
            else -> {
                Timber.w("Response error: %s", response.error)
                retryDownload(issueId, task)
            }
        }
    }

    private fun retryDownload(
        issueId: String?,
        task: HttpTask
    ) {
        task.incrementFailCount()
        if (task.isReschedulable()) {
            if (stageScheduler != null) {
                Timber.w("Task $task re-scheduled issueId: $issueId")
                stageScheduler?.schedule(task)
            }
        } else {
            failures.add(task)
            // Retries exhausted: interrupt the whole issue download
            IssueDownloadManager.getInstance().downloadIssueInterrupt(issueId)
        }
    }

    /**
     * Only HTTP 500 counts as a server error that can be retried locally; 503 or 404 take the
     * interrupting path.
     */
    private fun checkRetryPolicy(response: HttpResponse): Boolean {
        return response.responseCode == 500
    }

    /**
     * Yields, for example, "Images (task: a)(task: b)" while tasks are queued, or "Images EMPTY"
     * when none are.
     */
    override fun toString(): String {
        val sb = StringBuilder()

        stageScheduler?.getQueue()?.forEach {
            sb.apply {
                append("(task: ")
                append(it)
                append(")")
            }
        }

        val pendingStr = sb.toString()
        return stageName + if (pendingStr.isNotEmpty()) " $pendingStr" else " EMPTY"
    }

    init {
        stageScheduler = buildStage()
    }

    /**
     * taskDone() runs first, so the size check sees the queue after this task has left it. Because
     * stageState leaves PENDING here, the listener fires at most once. An interrupt outranks any
     * partial download.
     */
    open fun onTaskFinish(scheduler: TaskScheduler?, task: Task<*>?, taskWeight: Int) {
        scheduler?.taskDone()
        if (scheduler?.size() == 0 && stageState == DownloadStageResult.PENDING) {
            when {
                mInterrupted -> stageState = DownloadStageResult.INTERRUPTED
                stageDownloadedSize > 0L -> {
                    stageState =
                        if (failures.size > 0) DownloadStageResult.COMPLETE_WITH_ERRORS else DownloadStageResult.COMPLETE
                }
                else -> stageState = DownloadStageResult.FAILED
            }

            mDownloadStageCompleteListener?.onStageComplete(stageState, seq)
        }
    }
}
