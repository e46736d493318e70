/*
 * Runs the splash start-up work off the main thread and reports completion through tasksCompleted.
 * A single-thread executor refreshes several data managers, then a main-looper Handler hands
 * control back to fetch the full catalog; both success and error post true. On Android 13 and
 * later, the worker first checks the notification permission. If it is missing, the worker asks
 * for it on the main thread and stops, and SplashActivity calls onSplashTaskStart again once
 * permission is granted.
 */
package com.pelmefen.abiviewersdk.sdk.splash.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.pelmefen.abiviewersdk.catalog.WSCatalogDescriptor
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager
import com.pelmefen.abiviewersdk.core.OnFetchDataListener
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.ui.BaseViewModel
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.utils.network.NetworkUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SplashViewModel: BaseViewModel() {

    /**
     * One worker thread, so repeated onSplashTaskStart calls run their start-up steps one after
     * another rather than in parallel; it is shut down in onCleared.
     */
    private var executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private var executorHandler: Handler

    /**
     * Written only with postValue, so it can be set from the worker thread or from fetch callbacks
     * on any thread.
     */
    val tasksCompleted: MutableLiveData<Boolean> = MutableLiveData()

    init {
        executorHandler = Handler(Looper.getMainLooper())
    }






    fun onSplashTaskStart(context: Activity) {
        executorService.execute(Runnable {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Only android 13 (Tiramisu) needs notification sdk check
                val hasPermissions = checkPermissions(context)
                // With permission, the blocking update checks run on the worker, and only the
                // catalog fetch, which takes the activity and a dialog listener, is posted to the
                // main thread.
                if (hasPermissions) {
                    startupRoutine(context)
                    executorHandler.post {
                        startFetchCatalog(context)
                    }

                } else {
                    // Without permission nothing else runs; the permission result handled in the
                    // activity decides whether the routine starts again.
                    executorHandler.post {
                        askPermissions(context)
                    }
                }
                ;
            } else {
                startupRoutine(context)
                executorHandler.post {
                    startFetchCatalog(context)
                }
            }
            ;


        })
    }
    /**
     * Re-checks on the main thread before requesting, so a grant that happened after the worker's
     * check does not cause a second prompt.
     */
    private fun askPermissions(context: Activity) {
        val hasPermissions =
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissions) {
            requestPermissions(context);
        }
    }

    /**
     * Public so the activity's retry dialog can re-request; the request code must match the one
     * SplashActivity compares in onRequestPermissionsResult.
     */
    fun requestPermissions(context: Activity) {
        ActivityCompat.requestPermissions(
            context,
            arrayOf<String>(Manifest.permission.POST_NOTIFICATIONS),
            MY_PERMISSIONS_REQUEST_NOTIFICATION
        )
    }

    private fun checkPermissions(context: Activity): Boolean {
        val result: Int =
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a full-level catalog request from the configured app id and platform and posts true
     * when the fetch ends either way, so the splash does not wait on a failed fetch.
     */
    private fun startFetchCatalog(context: Activity) {
        val onNegativeButton = DialogInterface.OnClickListener { dialog, which ->
            tasksCompleted.postValue(true)
        }

        // When checkConnection reports no connection, the method returns without fetching, and
        // tasksCompleted is then posted only from onNegativeButton.
        if (!NetworkUtils.checkConnection(context, negativeClickListener = onNegativeButton)) {
            return
        }

        val applicationId = CatalogDataManager.getInstance().configuration.appId.toString()
        val platform = CatalogDataManager.getInstance().configuration.platform.toString()
        val catalogDescriptor = WSCatalogDescriptor()
            .setApplicationId(applicationId)
            .setPlatform(platform)
            .setLevel("full")
        CatalogDataManager.getInstance().fetchCatalog(
            context, catalogDescriptor,
            object : OnFetchDataListener<ICatalogDataManager.FetchCatalogResultState> {
                override fun onFetchSuccess(data: ICatalogDataManager.FetchCatalogResultState) {
                    tasksCompleted.postValue(true)
                }

                // An error ends start-up the same way as success; the activity cannot tell which
                // one happened.
                override fun onFetchError(data: ICatalogDataManager.FetchCatalogResultState, error: Throwable?) {
                    tasksCompleted.postValue(true)
                }
            }
        )
    }

    /**
     * The worker thread ends with the view model.
     */
    override fun onCleared() {
        executorService.shutdown()
        super.onCleared()
    }

    /**
     * Each manager's update check runs in turn on the worker thread and receives the application
     * context rather than the activity; LoginManager takes no context.
     */
    private fun startupRoutine(context: Activity) {
        FileManager.getInstance().checkForUpdates(context.applicationContext)
        CatalogDataManager.getInstance().checkForUpdates(context.applicationContext)
        IssueDataManager.getInstance().checkForUpdates(context.applicationContext)
        UserContentDataManager.getInstance().checkForUpdates(context.applicationContext)
        LoginManager.getInstance().checkForUpdates()
    }

    companion object {
        /**
         * Must match the check in SplashActivity.onRequestPermissionsResult.
         */
        const val MY_PERMISSIONS_REQUEST_NOTIFICATION = 1234
    }


}
