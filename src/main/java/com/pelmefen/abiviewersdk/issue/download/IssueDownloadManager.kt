package com.pelmefen.abiviewersdk.issue.download

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException

import com.pelmefen.abiviewersdk.core.filesystem.IIssueFileSystemDescriptor
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.download.config.IssueDownloadManagerConfig
import com.pelmefen.abiviewersdk.issue.download.config.IssueDownloadManagerConfigManager
import com.pelmefen.abiviewersdk.issue.download.enums.DownloadStageResult
import com.pelmefen.abiviewersdk.issue.download.enums.IssueDescriptorDownloadResult
import com.pelmefen.abiviewersdk.issue.download.enums.Stages
import com.pelmefen.abiviewersdk.issue.download.interfaces.IIssueDownloadManager
import com.pelmefen.abiviewersdk.issue.download.interfaces.IIssueDownloadManagerCallbacks
import com.pelmefen.abiviewersdk.issue.download.listeners.OnIssueDescriptorReady
import com.pelmefen.abiviewersdk.issue.download.service.DescriptorTaskDescriptor
import com.pelmefen.abiviewersdk.issue.download.service.IIdmService
import com.pelmefen.abiviewersdk.issue.download.service.IIdmServiceCallback
import com.pelmefen.abiviewersdk.issue.download.service.IssueDownload
import com.pelmefen.abiviewersdk.issue.download.service.QueryString

import timber.log.Timber

/**
 * Process-wide entry point to IssueDownloadManagerService. It forwards requests over the bound
 * binder and re-posts the service notifications on the main thread to every registered
 * IIssueDownloadManagerCallbacks.
 */
class IssueDownloadManager: IIssueDownloadManager {

    // region Fields

    companion object {

        /**
         * Singleton instance
         */
        private val sInstance: IssueDownloadManager by lazy {
            // The constructor throws unless init() has already stored an application context, so
            // the first access to instance must come after init().
            IssueDownloadManager()
        }

        fun getInstance(): IssueDownloadManager = sInstance

        /**
         * Application context
         */
        private var mAppContext: Context? = null

        /**
         * Handler on the main thread, used to deliver the service notifications
         */
        private val UI_HANDLER: Handler = Handler(Looper.getMainLooper())

        /**
         * Used to initialize the IssueDownloader into the application onCreate().
         *
         * @param context application context
         * @param configuration configuration of the issue download manager
         */
        fun init(context: Context, configuration: IssueDownloadManagerConfig) {
            // Only the application context is kept, so this static field never holds an Activity.
            mAppContext = context.applicationContext
            IssueDownloadManagerConfigManager.init(configuration)
        }
    }

    /**
     * Binder object of the Issue download manager service
     */
    private var mIdmService: IIdmService? = null

    // endregion

    //region IssueDownloadManagerService connection

    /**
     * Map containing the progress of the issues in download
     */
    private var mDownloadProgress : MutableMap<String, Int> = mutableMapOf()

    /**
     * Service Connection, to listen for the connection with the service.
     */
    private val mConnection = object : ServiceConnection {

        // This connection is shared by the construction-time bind and by the one-shot connections
        // made in downloadIssueDescriptor and downloadIssue. Whichever connects first supplies the
        // binder, and later connections keep it.
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {

            if (mIdmService != null) {
                Timber.v("service already binded.. returning")
                return
            }
            // The callback is registered right after the binder is set, so service notifications
            // start flowing from this point.
            mIdmService = IIdmService.Stub.asInterface(iBinder)
            Timber.v("componentName: $componentName IBinder: $iBinder mIdmService:$mIdmService")
            try {
                // register this class as a callback
                mIdmService?.registerCallback(mIdmServiceCallback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            Timber.v("success")
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Timber.v("$componentName")
            if (mIdmService != null) {
                try {
                    // unregister this class as a callback
                    mIdmService?.unregisterCallback(mIdmServiceCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            // Clearing the binder makes the next download request start and bind the service
            // again. Requests such as gotoPage are dropped until that happens.
            mIdmService = null
        }
    }

    /**
     * Callback class for Broad cast from IDM Service
     */
    private val mIdmServiceCallback = object : IIdmServiceCallback.Stub() {

        override fun notifyDownloadDescriptor(issueId: String, result: String) {
            Timber.d("Notification from service - issueId: $issueId result:$result")
            // The callback is removed before dispatch, so each descriptor request is answered at
            // most once. Later notifications for the same issueId find nothing and are ignored.
            val callback = mDescriptorCallbacks.remove(issueId)
            callback?.let {
                // Binder calls arrive on binder threads. Posting keeps every listener callback on
                // the main thread.
                UI_HANDLER.post {
                    // valueOf throws IllegalArgumentException if result is not the exact name of
                    // an IssueDescriptorDownloadResult constant. The throw happens inside the
                    // posted block, on the main thread.
                    callback.onIssueDescriptorReady(issueId, IssueDescriptorDownloadResult.valueOf(result))
                }
            }
        }

        override fun notifyDownloadStart(issueId: String?) {
            Timber.d("Notification from service - issueId: %s", issueId)
            UI_HANDLER.post {
                mCallbacks.onIssueDownloadStart(issueId)
            }
        }

        override fun notifyDownloadPause(issueId: String?) {
            Timber.d("Notification from service - issueId: %s", issueId)
            UI_HANDLER.post {
                // A null issueId reaches listeners as the string "null", not as null.
                mCallbacks.onIssueDownloadPause(issueId.toString())
            }
        }

        override fun notifyDownloadStop(issueId: String?) {
            Timber.d("Notification from service - issueId: %s", issueId)
            UI_HANDLER.post {
                mCallbacks.onIssueDownloadStop(issueId.toString())
            }
        }

        override fun notifyDownloadComplete(issueId: String?) {
            UI_HANDLER.post {
                mCallbacks.onIssueDownloadComplete(issueId.toString())
            }
        }

        override fun notifyDownloadSearchIndex(issueId: String, searchIndexTotalSize: Long, searchIndexDownloadedSize: Long) {
            Timber.d("Notification from service - issueId: $issueId searchIndexTotalSize: $searchIndexTotalSize")
            UI_HANDLER.post {
                mCallbacks.onSearchIndexDownloaded(issueId, searchIndexTotalSize, searchIndexDownloadedSize)
            }
        }

        override fun notifyDownloadPage(issueId: String, pageId: String, pageTotalSize: Long, pageDownloadedSize: Long) {
            Timber.d("Notification from service - issueId: $issueId pageId: $pageId")
            UI_HANDLER.post {
                mCallbacks.onPageDownloaded(issueId, pageId, pageTotalSize, pageDownloadedSize)
            }
        }

        override fun notifyDownloadThumbnail(issueId: String, pageId: String, thumbnailTotalSize: Long,thumbnailDownloadedSize: Long) {
            Timber.d("Notification from service - issueId: $issueId pageId: $pageId")
            UI_HANDLER.post {
                mCallbacks.onThumbnailDownloaded(issueId, pageId, thumbnailTotalSize, thumbnailDownloadedSize)
            }
        }

        override fun notifyDownloadExtra(issueId: String, extraId: String, extraTotalSize: Long, extraDownloadedSize: Long) {
            Timber.d("Notification from service - issueId: $issueId extraId: $extraId")
            UI_HANDLER.post {
                mCallbacks.onExtraDownloaded(issueId, extraId, extraTotalSize, extraDownloadedSize)
            }
        }

        override fun notifyDownloadStory(issueId: String, storyId: String, storyTotalSize: Long, storyDownloadedSize: Long) {
            Timber.d("Notification from service - issueId: $issueId storyId: $storyId")
            UI_HANDLER.post {
                mCallbacks.onStoryDownloaded(issueId, storyId, storyTotalSize, storyDownloadedSize)
            }
        }

        override fun notifyDownloadProgressChange(issueId: String, totalWeight: Long, downloadedWeight: Long, percentage: Int) {
            Timber.d("Notification from service - issueId: $issueId progress: $percentage%")
            UI_HANDLER.post {
                mCallbacks.onIssueDownloadProgressChanged(issueId, totalWeight, downloadedWeight, percentage)
            }
        }

        override fun notifyDownloadStageFinish(issueId: String, stageName: String, stageResult: Int) {
            // stageResult must be a valid DownloadStageResult ordinal (0 until the number of
            // constants). Any other value throws on the binder thread before anything is posted.
            val result = DownloadStageResult.values()[stageResult]
            Timber.d("Notification from service - issueId: $issueId stageFinish : $stageName with result $result")
            UI_HANDLER.post {
                mCallbacks.onIssueDownloadStageFinish(issueId, Stages.fromString(stageName), result)
            }
        }
    }
    // endregion

    //region Registration
    /**
     * List containing the registered callbacks to the issue download manager
     */
    private val mRegisteredCallbacks = ArrayList<IIssueDownloadManagerCallbacks>()

    /**
     * list containing the callbacks waiting for download descriptor.
     */
    private val mDescriptorCallbacks: MutableMap<String, OnIssueDescriptorReady>

    /**
     * Dispatches the notifications to the registered callbacks
     */
    var mCallbacks: IIssueDownloadManagerCallbacks = object : IIssueDownloadManagerCallbacks {
        // All dispatch methods iterate mRegisteredCallbacks directly. Registering or unregistering
        // from inside a notification therefore throws ConcurrentModificationException.
        override fun onIssueDownloadStart(issueId: String?) {
            Timber.d("%s", mDownloadProgress[issueId])
            for (callback in mRegisteredCallbacks) {
                callback.onIssueDownloadStart(issueId)
            }
        }

        override fun onIssueDownloadPause(issueId: String) {
            Timber.d(issueId)
            for (callback in mRegisteredCallbacks) {
                callback.onIssueDownloadPause(issueId)
            }
        }

        override fun onPageDownloaded(issueId: String, pageId: String?, totalWeight: Long, downloadedWeight: Long) {
            Timber.d("$issueId-page: $pageId - remaining - ${totalWeight - downloadedWeight}")
            for (callback in mRegisteredCallbacks) {
                callback.onPageDownloaded(issueId, pageId, totalWeight, downloadedWeight)
            }
        }

        override fun onThumbnailDownloaded(issueId: String?, pageId: String?, totalWeight: Long, downloadedWeight: Long) {
            Timber.d("$issueId - remaining - ${totalWeight - downloadedWeight}")
            for (callback in mRegisteredCallbacks) {
                callback.onThumbnailDownloaded(issueId, pageId, totalWeight, downloadedWeight)
            }
        }

        override fun onExtraDownloaded(issueId: String?, extraId: String?, totalWeight: Long, downloadedWeight: Long) {
            Timber.d("$issueId-extra: $extraId - remaining ${totalWeight - downloadedWeight}")
            for (callback in mRegisteredCallbacks) {
                callback.onExtraDownloaded(issueId, extraId, totalWeight, downloadedWeight)
            }
        }

        override fun onStoryDownloaded(issueId: String, storyId: String?, totalWeight: Long, downloadedWeight: Long) {
            Timber.d("$issueId-story: $storyId - remaining ${totalWeight - downloadedWeight}")
            for (callback in mRegisteredCallbacks) {
                callback.onStoryDownloaded(issueId, storyId, totalWeight, downloadedWeight)
            }
        }

        override fun onSearchIndexDownloaded(issueId: String?, totalWeight: Long, downloadedWeight: Long) {
            for (callback in mRegisteredCallbacks) {
                callback.onSearchIndexDownloaded(issueId, totalWeight, downloadedWeight)
            }
        }

        override fun onRasterDownloaded(issueId: String?) {
            for (callback in mRegisteredCallbacks) {
                callback.onRasterDownloaded(issueId)
            }
        }

        override fun onIssueDownloadComplete(issueId: String) {
            for (callback in mRegisteredCallbacks) {
                callback.onIssueDownloadComplete(issueId)
            }
        }

        override fun onIssueDownloadStop(issueId: String) {
            for (callback in mRegisteredCallbacks) {
                callback.onIssueDownloadStop(issueId)
            }
        }

        /**
         * When the value in percentage is updated in the service, the mDownloadProgress map is updated.
         * @param issueId issue identification
         * @param percentage percentage in download
         */
        override fun onIssueDownloadProgressChanged(issueId: String, totalWeight: Long, downloadedWeight: Long, percentage: Int) {
            Timber.d("$issueId progress - $percentage%")
            // The percentage is stored before the fan-out, so a listener that calls
            // getDownloadIssueProgress sees the new value. Entries are never removed here, so the
            // last percentage stays after a download ends.
            mDownloadProgress[issueId] = percentage
            for (callback in mRegisteredCallbacks) {
                callback.onIssueDownloadProgressChanged(issueId, totalWeight, downloadedWeight, percentage)
            }
        }

        override fun onIssueDownloadStageFinish(issueId: String, stageName: Stages?, result: DownloadStageResult?){
            Timber.d("onIssueDownloadStageFinish: $issueId result - $result")
            for (callback in mRegisteredCallbacks) {
                callback.onIssueDownloadStageFinish(issueId, stageName, result)
            }
        }
    }
    // endregion

    /**
     * Binds to the download service; requires init() to have been called first.
     */
    init {
        // The init() contract is enforced with an exception, because without a context the manager
        // can neither bind nor start the service.
        if (mAppContext == null) {
            throw NullPointerException("IssueDownloadManager require the application context. Did you forget to call \"IssueDownloadManager.init(Context context)\"  method in your Application.onCreate()?")
        }

        // mDescriptorCallbacks is a val declared without an initializer, so it must be assigned in
        // this block. Binder threads remove from it while the caller's thread puts into it.
        mDescriptorCallbacks = java.util.concurrent.ConcurrentHashMap()
        mDownloadProgress = HashMap()

        // Flag 0 (no BIND_AUTO_CREATE) means this bind never starts the service. It only connects
        // once the service is started, for example by downloadIssue.
        if (mIdmService == null) {
            mAppContext?.bindService(
                Intent(mAppContext, IssueDownloadManagerService::class.java
                ), mConnection, 0)
        }
    }

    /**
     * Gets the issue download progress percentage of the given issue.
     *
     * @param issueId
     *            The issue identifier.
     * @return Returns the progress percentage of the given issue download. If no download is in progress for the issue id, returns -1.
     */
    override fun getDownloadIssueProgress(issueId: String?): Int {
        // -1 means no progress notification has been received for this issue, including when
        // issueId is null.
        return mDownloadProgress[issueId] ?: -1
    }

    /**
     * Downloads an issue descriptor, referenced by the issue id string.
     *
     * @param context  Instance of android application context
     * @param issueId  id of the issue whose descriptor should be downloaded.
     * @param descriptor the issue descriptor from which the issue descriptor should be loaded from.
     * @param callback listen for the issue descriptor download callback.
     *
     */
    override fun downloadIssueDescriptor(context: Context?,
                                         issueId: String,
                                         descriptor: IIssueFileSystemDescriptor?,
                                         queryString: Map<String, String>,
                                         callback: OnIssueDescriptorReady?) {

        // When unbound, the service is started and then bound with a one-shot connection that
        // re-enters this method. On that second pass mIdmService is set, so the else branch sends
        // the request. A null context means nothing is started and the request is silently lost.
        if (mIdmService == null) {

            val appContext = context?.applicationContext

            // From Android O onward a background app cannot start a plain service, so
            // startForegroundService is used. The platform then requires the service to call
            // startForeground shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext?.startForegroundService(Intent(appContext, IssueDownloadManagerService::class.java))
            } else {
                appContext?.startService(Intent(appContext, IssueDownloadManagerService::class.java))
            }
            appContext?.bindService(Intent(appContext, IssueDownloadManagerService::class.java),
                object : ServiceConnection {
                    // Each call made while unbound adds its own binding, released once it
                    // connects. mConnection keeps only the first binder, but every retry runs.
                    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                        mConnection.onServiceConnected(componentName, iBinder)
                        appContext.unbindService(this)
                        downloadIssueDescriptor(appContext, issueId, descriptor, queryString, callback)
                    }

                    override fun onServiceDisconnected(componentName: ComponentName) {
                        mConnection.onServiceDisconnected(componentName)
                    }
                }, 0)

        } else {
            // A null descriptor or SQLite file sends a null path to the service.
            val descriptorFile = descriptor?.getFileIssueSQLite()?.absolutePath
            // toMap copies the query string, so later changes to the caller's map do not reach the
            // task.
            val descriptorTaskDescriptor = DescriptorTaskDescriptor(issueId, descriptorFile, QueryString(queryString.toMap()))
            callback?.let {
                // The callback is stored before the remote call, so an immediate notification
                // finds it. A second request for the same issueId replaces the earlier callback,
                // which then never fires.
                mDescriptorCallbacks[issueId] = callback
            }
            try {
                mIdmService?.downloadIssueDescriptor(descriptorTaskDescriptor)
            } catch (e: RemoteException) {
                e.printStackTrace()
                // No answer will come: the callback is answered with a failure instead.
                mIdmServiceCallback.notifyDownloadDescriptor(issueId, IssueDescriptorDownloadResult.FAILED.name)
            }
        }
    }

    /**
     * Download issue context. Issue context is the SQLite of a downloaded issue. It is a standalone issue, this
     * means that the issue will not have depencencies with an externalDatabase e.g. In-App store database.
     *
     * @param context  Instance of android application context
     * @param label    If an issue has the issueLabel, this uniquely defines from which
     *                 application the issue descriptor was downloaded.
     * @param issueContext The issue that needs to be downloaded.
     * @param descriptor the issue descriptor from which the issue context should be download.
     * @param queryString the query string values that are needed for the download service.
     */
    override fun downloadIssue(context: Context?,
                               label: String?,
                               issueContext: IIssueContext?,
                               descriptor: IIssueFileSystemDescriptor?,
                               queryString: Map<String, String>) {

        if (mIdmService == null) {

            val appContext = context?.applicationContext
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext?.startForegroundService(Intent(appContext, IssueDownloadManagerService::class.java))
            } else {
                appContext?.startService(Intent(appContext, IssueDownloadManagerService::class.java))
            }

            appContext?.bindService(Intent(appContext, IssueDownloadManagerService::class.java),
                object : ServiceConnection {
                    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                        mConnection.onServiceConnected(componentName, iBinder)
                        appContext.unbindService(this)
                        downloadIssue(appContext, label, issueContext, descriptor, queryString)
                    }

                    override fun onServiceDisconnected(componentName: ComponentName) {
                        mConnection.onServiceDisconnected(componentName)
                    }
                }, 0)

        } else {
            // The task is built only when both issueContext and descriptor are present. Otherwise
            // null is passed to the service as the task.
            val issueDownload = if (issueContext != null && descriptor != null) {
                IssueDownload(label, issueContext, descriptor, QueryString(queryString.toMap()))
            } else {
                null
            }

            try {
                mIdmService?.downloadIssue(issueDownload)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stops interrupts a currently running download.
     *
     * @param issueId
     *            The issue identifier to stop the current download.
     */
    override fun downloadIssueInterrupt(issueId: String?) {
        Timber.d("downloadIssueInterrupt: %s", issueId)

        // If IDM Service is not loaded just notify the pause
        if(mIdmService == null) {
            // When unbound there is no download to interrupt. Listeners get a pause notification
            // synchronously on the calling thread rather than posted to the main thread.
            mCallbacks.onIssueDownloadPause(issueId.toString())
        } else {
            // Else call service API to interrupt the download
            try {
                mIdmService?.downloadIssueInterrupt(issueId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Set the current page wanted by the user.
     *
     * @param issueId the issue being currently presented.
     * @param pagePosition the page position wanted by the user.
     */
    override fun gotoPage(issueId: String?, pagePosition: Int) {
        Timber.d("gotoPage: $issueId" + "page position: $pagePosition")
        // While unbound the request is discarded, not queued, and it does not bind the service.
        if (mIdmService != null) {
            // Forward the request to the service
            try {
                mIdmService?.gotoPage(issueId, pagePosition)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Set the current story wanted by the user.
     *
     * @param issueId the issue being currently presented.
     * @param storyPosition the story position wanted by the user.
     */
    override fun gotoStory(issueId: String?, storyPosition: Int) {
        // While unbound the request is discarded, not queued.
        if (mIdmService != null) {
            // Forward the request to the service
            try {
                mIdmService?.gotoStory(issueId, storyPosition)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reorder download structure putting pages to the top of the list,
     * default priority.
     *
     * @param issueId the issue being currently presented.
     */
    override fun setPriorityToPages(issueId: String?) {
        Timber.d("setPriorityToPages: %s", issueId)
        // While unbound the request is discarded, not queued.
        if (mIdmService != null) {
            // Forward the request to the service
            try {
                mIdmService?.setPriorityToPages(issueId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reorder download structure putting stories to the top of the list, so
     * give most priority to stories download.
     *
     * @param issueId the issue being currently presented.
     */
    override fun setPriorityToStories(issueId: String?) {
        // While unbound the request is discarded, not queued.
        if (mIdmService != null) {
            // Forward the request to the service
            try {
                mIdmService?.setPriorityToStories(issueId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reorder download structure putting search index to the top of the list, so
     * give most priority to search index download.
     *
     * @param issueId the issue being currently presented.
     */
    override fun setPriorityToSearchIndex(issueId: String?) {
        // While unbound the request is discarded, not queued.
        if (mIdmService != null) {
            // Forward the request to the service
            try {
                mIdmService?.setPriorityToSearchIndex(issueId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Add an IssueDownloadManagerCallbacks to be notified of the download events
     *
     * @param callbacks object to be notified about the download
     */
    override fun registerForNotifications(callbacks: IIssueDownloadManagerCallbacks?): Boolean {
        // ArrayList allows duplicates. The same object registered twice receives every event twice
        // and needs two unregister calls.
        return if (callbacks != null) mRegisteredCallbacks.add(callbacks) else false
    }

    /**
     * Remove an IssueDownloadManagerCallbacks from the download event notifications
     *
     * @param callbacks object to be removed
     */
    override fun unregisterForNotifications(callbacks: IIssueDownloadManagerCallbacks?): Boolean {
        // Removes one occurrence. It returns false for null or for an object that was never
        // registered.
        return mRegisteredCallbacks.remove(callbacks)
    }
}
