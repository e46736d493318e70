/*
 * Runs issue downloads in a foreground service and reports them to remote callbacks. Binder calls
 * arrive on binder threads and post their work to the main-thread Handler, so mJobs and mPaused
 * change there, while descriptor fetches go to one background thread. Each issue gets an IssueJob
 * that builds one StageProgressiveDownload per Stages value and counts finished files into a
 * percentage. Stages report back through notifyDownloadFile and notifyDownloadSearchIndex, which
 * broadcast the item and advance the job. The foreground notification is removed once a finish,
 * interrupt or failed descriptor leaves no job.
 */
package com.pelmefen.abiviewersdk.issue.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.issue.download.config.IssueDownloadManagerConfigManager
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult
import com.pelmefen.abiviewersdk.issue.download.enums.IssueDescriptorDownloadResult
import com.pelmefen.abiviewersdk.issue.download.enums.Stages
import com.pelmefen.abiviewersdk.issue.download.service.DescriptorTaskDescriptor
import com.pelmefen.abiviewersdk.issue.download.service.IIdmService
import com.pelmefen.abiviewersdk.issue.download.service.IIdmServiceCallback
import com.pelmefen.abiviewersdk.issue.download.service.IssueDownload
import com.pelmefen.abiviewersdk.issue.download.stage.DownloadStage
import com.pelmefen.abiviewersdk.issue.download.stage.definitions.StageProgressiveDownload
import com.pelmefen.abiviewersdk.issue.download.stage.definitions.StageProgressiveDownload.IssueFile
import com.pelmefen.abiviewersdk.issue.download.stage.definitions.StageProgressiveDownload.Kind
import com.pelmefen.abiviewersdk.utils.network.http.executor.HttpRequestExecutor
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequest
import com.pelmefen.abiviewersdk.utils.network.http.models.HttpRequestType
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs
import timber.log.Timber

/**
 * Bound service that downloads issues: IssueDownloadManager calls it over IIdmService, and it
 * reports to every registered IIdmServiceCallback. An issue's stages (Stages) run one after the
 * other on the main thread; their files download on each stage's scheduler.
 */
class IssueDownloadManagerService : Service() {

    /**
     * RemoteCallbackList drops a callback when its process dies, and it is iterated only inside
     * broadcast.
     */
    private val mCallbacks = RemoteCallbackList<IIdmServiceCallback>()
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so descriptor downloads run one at a time in the order they were requested.
     */
    private val mDescriptorExecutor = Executors.newSingleThreadExecutor()

    /**
     * The running download of each issue, touched on the main thread only.
     */
    private val mJobs = HashMap<String, IssueJob>()

    /**
     * Issues paused since their last descriptor request: a download asked for meanwhile (the descriptor
     * request's own) does not start.
     */
    private val mPaused = HashSet<String>()

    /**
     * These methods run on binder threads. Anything that touches mJobs or mPaused is posted to
     * mHandler rather than done here.
     */
    private val mBinder = object : IIdmService.Stub() {
        override fun registerCallback(callback: IIdmServiceCallback?) {
            callback?.let { mCallbacks.register(it) }
        }

        override fun unregisterCallback(callback: IIdmServiceCallback?) {
            callback?.let { mCallbacks.unregister(it) }
        }

        override fun downloadIssueDescriptor(descriptor: DescriptorTaskDescriptor?) {
            descriptor?.let {
                // Posted, so the issue is unpaused on the main thread. A downloadIssue posted
                // after this call runs later on the same thread and finds the issue unpaused.
                mHandler.post { mPaused.remove(it.issueId) }
                mDescriptorExecutor.execute {
                    // Runs on the descriptor thread, so the result is broadcast from there, not
                    // from the main thread.
                    val result = fetchDescriptor(it)
                    notifyDownloadDescriptor(it.issueId, result)
                    // Only a failed fetch re-checks whether any job is left to keep the
                    // notification for.
                    if (result == IssueDescriptorDownloadResult.FAILED) mHandler.post { updateForeground() }
                }
            }
        }

        override fun downloadIssue(issueDownload: IssueDownload?) {
            // startJob ignores the request when the issue already has a job or is paused.
            issueDownload?.let { mHandler.post { startJob(it) } }
        }

        override fun downloadIssueInterrupt(issueId: String?) {
            mHandler.post {
                // Marking the issue paused before stopping it keeps a downloadIssue posted later
                // from restarting it, until the next descriptor request clears the mark.
                issueId?.let { mPaused.add(it) }
                // remove returns the job only if one was running. With a null or unknown id
                // nothing is stopped, but the pause is still broadcast.
                mJobs.remove(issueId)?.stop()
                notifyDownloadPause(issueId)
                updateForeground()
            }
        }

        // Pages and stories share one focus value, so the last goto of either kind decides which
        // positions come first.
        override fun gotoPage(issueId: String?, pagePosition: Int) = prioritize(issueId) { focus = pagePosition }

        override fun gotoStory(issueId: String?, storyPosition: Int) = prioritize(issueId) { focus = storyPosition }

        // The three priority calls share one preferred kind, so each replaces the previous choice
        // instead of adding to it.
        override fun setPriorityToPages(issueId: String?) = prioritize(issueId) { preferred = Kind.PAGE }

        override fun setPriorityToStories(issueId: String?) = prioritize(issueId) { preferred = Kind.STORY }

        override fun setPriorityToSearchIndex(issueId: String?) = prioritize(issueId) { preferred = Kind.SEARCH_INDEX }
    }

    /**
     * Every client gets the same stub, and callbacks registered through it are shared by all
     * clients.
     */
    override fun onBind(intent: Intent?): IBinder = mBinder

    /**
     * Started by startForegroundService: the service shows its notification while issues download.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.idm_notification_channel), NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.logo_newsstand_top)
            .setContentTitle(getString(R.string.idm_notification_title))
            .setOngoing(true)
            .build()
        // From API 29, startForeground also takes a service type, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the process is killed, the system does not recreate the service just to show the
        // notification again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops each job's running stage, interrupts the descriptor thread, and then kills the
        // callback list so no client is called after destruction.
        mJobs.values.forEach { it.stop() }
        mJobs.clear()
        mDescriptorExecutor.shutdownNow()
        mCallbacks.kill()
        super.onDestroy()
    }

    /**
     * Downloads the issue database to descriptorFilePath unless it is there already.
     */
    private fun fetchDescriptor(descriptor: DescriptorTaskDescriptor): IssueDescriptorDownloadResult {
        // Without a path there is nowhere to save the file, so the result is FAILED and no request
        // is made.
        val file = descriptor.descriptorFilePath?.let { File(it) } ?: return IssueDescriptorDownloadResult.FAILED
        // An existing file counts as complete, because a download reaches that name only by
        // renaming the .part file below.
        if (file.exists()) return IssueDescriptorDownloadResult.ALREADY_DOWNLOADED
        // The body goes to a .part file and is renamed at the end, so an interrupted download
        // never leaves a file at the final path for the check above to accept.
        val partFile = File("${file.path}.part")
        val builder = HttpRequest.Builder(IssueDownloadManagerConfigManager.INSTANCE.issueFileUrl(descriptor.issueId, file.name), HttpRequestType.GET)
            .setOutputFile(partFile)
        // Each queryString entry is sent as a request header, destructured into name and value.
        descriptor.queryString.values.forEach { (name, value) -> builder.addHeader(name, value) }
        val response = HttpRequestExecutor.executeRequest(builder.build())
        // Success needs all three: the executor reports success, the HTTP code is a success code,
        // and the rename works. In any other case the partial file is deleted.
        if (response.wasSuccessful() && response.isHttpSuccessCode && partFile.renameTo(file)) return IssueDescriptorDownloadResult.SUCCESS
        Timber.w("descriptor of %s: %s", descriptor.issueId, response)
        partFile.delete()
        return IssueDescriptorDownloadResult.FAILED
    }

    private fun startJob(issueDownload: IssueDownload) {
        // Ignores a second request for an issue that already has a job, and any request for an
        // issue paused since its last descriptor request.
        if (mJobs.containsKey(issueDownload.issueId) || issueDownload.issueId in mPaused) return
        val job = IssueJob(issueDownload)
        mJobs[issueDownload.issueId] = job
        notifyDownloadStart(issueDownload.issueId)
        // next moves current from -1 to 0, which starts the first stage.
        job.next()
    }

    private fun prioritize(issueId: String?, change: IssueJob.() -> Unit) {
        // Applies the change on the main thread, then asks every stage of the job, finished or
        // not, to reorder. An issue without a job is ignored.
        mHandler.post { mJobs[issueId]?.apply(change)?.stages?.forEach { it.reprioritize() } }
    }

    /**
     * The notification (shown once started) goes when no issue is left downloading.
     */
    private fun updateForeground() {
        // Only the notification and foreground status go; the service itself keeps running while
        // clients are bound.
        if (mJobs.isEmpty()) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * The download of one issue: its stages in the order of Stages, the next one started when the
     * previous one is complete (with or without errors). A failed stage stops the download.
     */
    private inner class IssueJob(private val issueDownload: IssueDownload) : DownloadStage.DownloadStageCompleteListener {
        private val issueId = issueDownload.issueId
        /**
         * One stage per Stages value, in enum order. Each stage is given priorityOf, so changes to
         * preferred and focus reach it through that function.
         */
        val stages = Stages.values().map { stage ->
            StageProgressiveDownload(this@IssueDownloadManagerService, issueDownload, stage).also { it.priorityOf = ::priorityOf }
        }
        /**
         * Weight counts files, not bytes: three stages of 10 files each give a total of 30.
         */
        private val totalWeight = stages.sumOf { it.files.size }.toLong()
        /**
         * Starts from the files already on disk, so a resumed download reports its real percentage
         * instead of starting at 0.
         */
        var downloadedWeight = stages.sumOf { stage -> stage.files.count { it.file.exists() } }.toLong()
        private var current = -1

        // What the reader shows: files of the preferred kind first, then those nearest the focus position.
        var preferred = Kind.PAGE
        var focus = 0

        /**
         * With preferred PAGE and focus 5, a page at position 7 scores 1000 + 100 - 2 = 1098, and
         * a story at 5 scores 100. Any distance of 100 or more adds 0, so the preferred kind
         * always outweighs distance.
         */
        private fun priorityOf(file: IssueFile): Int =
            (if (file.kind == preferred) 1000 else 0) + 100 - abs(file.position - focus).coerceAtMost(100)

        fun next() {
            // The stage receives its index as executionSeq, and it comes back in onStageComplete.
            // next is called only from startJob and after a stage that is not the last, so current
            // stays within stages.
            current++
            stages[current].execute(this, current)
        }

        fun stop() {
            // Stops only the stage that is running now; getOrNull covers a job whose first stage
            // has not started (current -1).
            stages.getOrNull(current)?.stop()
        }

        fun advance() {
            downloadedWeight++
            val percentage = if (totalWeight > 0) (downloadedWeight * 100 / totalWeight).toInt() else 100
            broadcast { it.notifyDownloadProgressChange(issueId, totalWeight, downloadedWeight, percentage) }
        }

        override fun onStageComplete(result: DownloadStageResult, executionSeq: Int) {
            // executionSeq is the index given in next, so it names the stage that just finished.
            val stage = stages[executionSeq]
            // Released before the check below, so a stopped or replaced job still frees its stage.
            stage.release()
            // A job that was interrupted or replaced is no longer stored under its id. Its late
            // completion is released but not broadcast, and it does not start the next stage.
            if (mJobs[issueId] !== this) return
            Timber.d("%s %s: %s", issueId, stage.stageName, result)
            // The result crosses the binder as its ordinal, so clients decode it with the same
            // DownloadStageResult order.
            broadcast { it.notifyDownloadStageFinish(issueId, stage.stageName, result.ordinal) }
            when (result) {
                // COMPLETE and COMPLETE_WITH_ERRORS both go on to the next stage, and the last
                // stage's completion finishes the job as complete. Any other result finishes it as
                // stopped.
                DownloadStageResult.COMPLETE, DownloadStageResult.COMPLETE_WITH_ERRORS ->
                    if (executionSeq < stages.lastIndex) next() else finish { notifyDownloadComplete(issueId) }
                else -> finish { notifyDownloadStop(issueId) }
            }
        }

        private fun finish(notify: () -> Unit) {
            // Removed before notify and updateForeground, so the notification goes when this was
            // the last job.
            mJobs.remove(issueId)
            notify()
            updateForeground()
        }
    }

    fun notifyDownloadDescriptor(issueId: String, result: IssueDescriptorDownloadResult) =
        broadcast { it.notifyDownloadDescriptor(issueId, result.name) }

    fun notifyDownloadStart(issueId: String?) = broadcast { it.notifyDownloadStart(issueId) }

    fun notifyDownloadPause(issueId: String?) = broadcast { it.notifyDownloadPause(issueId) }

    fun notifyDownloadStop(issueId: String?) = broadcast { it.notifyDownloadStop(issueId) }

    fun notifyDownloadComplete(issueId: String?) = broadcast { it.notifyDownloadComplete(issueId) }

    fun notifyDownloadSearchIndex(issueId: String, searchIndexTotalSize: Long, searchIndexDownloadedSize: Long) {
        broadcast { it.notifyDownloadSearchIndex(issueId, searchIndexTotalSize, searchIndexDownloadedSize) }
        // A search index update is broadcast with its sizes and advances the job by one, like any
        // other file.
        mJobs[issueId]?.advance()
    }

    /**
     * A file of a stage is down: its item is reported, then the issue's progress.
     */
    fun notifyDownloadFile(issueId: String, file: IssueFile, stageTotalSize: Long, stageDownloadedSize: Long) {
        broadcast {
            // The file's kind selects the callback. A search-index file uses the same client
            // callback as notifyDownloadSearchIndex, with the stage's sizes.
            when (file.kind) {
                Kind.PAGE -> it.notifyDownloadPage(issueId, file.itemId, stageTotalSize, stageDownloadedSize)
                Kind.THUMBNAIL -> it.notifyDownloadThumbnail(issueId, file.itemId, stageTotalSize, stageDownloadedSize)
                Kind.STORY -> it.notifyDownloadStory(issueId, file.itemId, stageTotalSize, stageDownloadedSize)
                Kind.EXTRA -> it.notifyDownloadExtra(issueId, file.itemId, stageTotalSize, stageDownloadedSize)
                Kind.SEARCH_INDEX -> it.notifyDownloadSearchIndex(issueId, stageTotalSize, stageDownloadedSize)
            }
        }
        // Every reported file adds one to the job's weight, whatever its kind.
        mJobs[issueId]?.advance()
    }

    private fun broadcast(event: (IIdmServiceCallback) -> Unit) {
        // beginBroadcast cannot be nested or run twice at once, and broadcasts come from the main
        // thread and from the descriptor thread, so they are serialized here.
        synchronized(mCallbacks) {
            val count = mCallbacks.beginBroadcast()
            try {
                for (i in 0 until count) {
                    try {
                        event(mCallbacks.getBroadcastItem(i))
                    } catch (e: RemoteException) {
                        // A callback whose process has died is logged and skipped, so the others
                        // still get the event.
                        Timber.w(e, "callback %d is gone", i)
                    }
                }
            } finally {
                // In finally, so the list is ready for the next broadcast even when event throws
                // something other than RemoteException.
                mCallbacks.finishBroadcast()
            }
        }
    }

    companion object {
        /**
         * Every startForeground uses the same id, so a repeated start updates the one notification
         * instead of adding another.
         */
        private const val NOTIFICATION_ID = 5
        private const val CHANNEL_ID = "issue_download"
    }
}
