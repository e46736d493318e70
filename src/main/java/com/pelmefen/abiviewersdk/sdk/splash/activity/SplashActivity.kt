/*
 * Shows the splash screen while SplashViewModel runs its start-up work, then picks the next screen
 * once tasksCompleted fires. onCreate starts the view model's task. On Android 13 and later, the
 * notification-permission result either restarts that task or shows a dialog that offers to ask
 * again or to close. When the tasks finish, the catalog screen opens if MagazineDataManager is not
 * initialised or holds a magazine id; otherwise the chooser opens.
 */
package com.pelmefen.abiviewersdk.sdk.splash.activity

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkActivitySplashBinding
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.utils.string.StringUtils

open class SplashActivity : BaseActivity<SplashViewModel, VdkActivitySplashBinding>(){

    override val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        window.attributes = window.attributes.apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_STARTING
        }
        // The view model may post a permission request back to this activity instead of finishing
        // its tasks; the answer arrives in onRequestPermissionsResult below.
        viewModel.onSplashTaskStart(this)
    }

    override fun bindingInflater(inflater: LayoutInflater) =
        VdkActivitySplashBinding.inflate(inflater)

    override fun setupObservers() {
        super.setupObservers()

        // Any posted value triggers routing; the Boolean itself is never read.
        viewModel.tasksCompleted.observe(this) { it ->
            onSplashTasksFinished()
        }
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Below Android 13 the view model never requests the notification permission, so results
        // are ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        if (requestCode == SplashViewModel.MY_PERMISSIONS_REQUEST_NOTIFICATION) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // permission is granted, you can perform your operation here
                viewModel.onSplashTaskStart(this)
            } else {
                // permission is denied, you can ask for permission again, if you want
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                // The denial dialog cannot be cancelled. OK requests the permission again, and
                // that answer comes back through this same method; No closes the splash.
                builder.setMessage(R.string.vpm_vdk_permission_external_storage_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.vpui_ok) { dialog, id ->
                        viewModel.requestPermissions(this)
                    }
                    .setNegativeButton(R.string.vpui_no) { dialog, id ->
                        finish()
                    }
                    .show()
            }
        }
    }

    /**
     * When MagazineDataManager is not initialised, the catalog opens at once; otherwise the stored
     * magazine id chooses between catalog and chooser. The splash finishes only on the catalog
     * paths and stays in the back stack under the chooser.
     */
    fun onSplashTasksFinished() {
        if (!MagazineDataManager.getInstance().isInit(this@SplashActivity)) {
            onLaunchNextActivity()
            finish()
            return
        }
        if (StringUtils.isValidString(MagazineDataManager.getInstance().getMagazineId(this@SplashActivity), 1)) {
            onLaunchNextActivity()
            finish()
        } else {
            ActivityLauncher.getInstance().launchChooserActivity(this@SplashActivity)
        }
    }

    private fun onLaunchNextActivity() {
        ActivityLauncher.getInstance().launchCatalogActivity(this)
    }


}
