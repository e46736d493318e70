package com.pelmefen.abiviewersdk.utils.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import timber.log.Timber

object ActivityUtils {

    /**
     * The last added fragment of the manager that is visible, or null.
     */
    fun getCurrentVisibleFragment(fragmentManager: FragmentManager): Fragment? =
        fragmentManager.fragments.lastOrNull { it.isVisible }

    @Suppress("DEPRECATION")
    fun setNavigationBarVisible(activity: Activity, visible: Boolean) {
        activity.window.decorView.systemUiVisibility =
            if (visible) View.SYSTEM_UI_FLAG_VISIBLE
            else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Opens the app store page of the package; flags are added to the intent. Without a store app
     * nothing opens.
     */
    fun actionStoreLink(context: Context, packageName: String?, flags: Int) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).addFlags(flags))
        } catch (e: ActivityNotFoundException) {
            Timber.w("No app store for %s", packageName)
        }
    }

    fun startAppDetailsSettingsActivity(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        )
    }
}
