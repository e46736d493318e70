package com.pelmefen.abiviewersdk.issue.download

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.pelmefen.abiviewersdk.issue.download.enums.IssueDescriptorDownloadResult
import com.pelmefen.abiviewersdk.issue.download.service.DescriptorTaskDescriptor
import com.pelmefen.abiviewersdk.issue.download.service.IIdmService
import com.pelmefen.abiviewersdk.issue.download.service.IIdmServiceCallback
import com.pelmefen.abiviewersdk.issue.download.service.IssueDownload
import timber.log.Timber

/**
 * Bound service that downloads issues: IssueDownloadManager calls it over IIdmService, and it
 * reports to every registered IIdmServiceCallback.
 */
class IssueDownloadManagerService : Service() {

    private val mCallbacks = RemoteCallbackList<IIdmServiceCallback>()

    private val mBinder = object : IIdmService.Stub() {
        override fun registerCallback(callback: IIdmServiceCallback?) {
            callback?.let { mCallbacks.register(it) }
        }

        override fun unregisterCallback(callback: IIdmServiceCallback?) {
            callback?.let { mCallbacks.unregister(it) }
        }

        override fun downloadIssueDescriptor(descriptor: DescriptorTaskDescriptor?) {
            // TODO(#5): download the issue database from the viewer server to descriptor.descriptorFilePath
            descriptor?.let { notifyDownloadDescriptor(it.issueId, IssueDescriptorDownloadResult.FAILED) }
        }

        override fun downloadIssue(issueDownload: IssueDownload?) {
            // TODO(#5): run the stages of Stages over the issue's files
            issueDownload?.let { notifyDownloadStop(it.issueId) }
        }

        override fun downloadIssueInterrupt(issueId: String?) {
            // TODO(#5): interrupt the running stage of the issue
            notifyDownloadPause(issueId)
        }

        override fun gotoPage(issueId: String?, pagePosition: Int) {
            // TODO(#5): move the pages around pagePosition to the front of the queue
        }

        override fun gotoStory(issueId: String?, storyPosition: Int) {
            // TODO(#5): move the stories around storyPosition to the front of the queue
        }

        override fun setPriorityToPages(issueId: String?) {
            // TODO(#5)
        }

        override fun setPriorityToStories(issueId: String?) {
            // TODO(#5)
        }

        override fun setPriorityToSearchIndex(issueId: String?) {
            // TODO(#5)
        }
    }

    override fun onBind(intent: Intent?): IBinder = mBinder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // TODO(#5): startForeground with a download notification (started by startForegroundService)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        mCallbacks.kill()
        super.onDestroy()
    }

    fun notifyDownloadDescriptor(issueId: String, result: IssueDescriptorDownloadResult) =
        broadcast { it.notifyDownloadDescriptor(issueId, result.name) }

    fun notifyDownloadPause(issueId: String?) = broadcast { it.notifyDownloadPause(issueId) }

    fun notifyDownloadStop(issueId: String?) = broadcast { it.notifyDownloadStop(issueId) }

    fun notifyDownloadSearchIndex(issueId: String, searchIndexTotalSize: Long, searchIndexDownloadedSize: Long) =
        broadcast { it.notifyDownloadSearchIndex(issueId, searchIndexTotalSize, searchIndexDownloadedSize) }

    private fun broadcast(event: (IIdmServiceCallback) -> Unit) {
        synchronized(mCallbacks) {
            val count = mCallbacks.beginBroadcast()
            try {
                for (i in 0 until count) {
                    try {
                        event(mCallbacks.getBroadcastItem(i))
                    } catch (e: RemoteException) {
                        Timber.w(e, "callback %d is gone", i)
                    }
                }
            } finally {
                mCallbacks.finishBroadcast()
            }
        }
    }
}
