/*
 * Reads the app's debuggable flag, version name and version code, each call querying the app's own
 * package info anew.
 */
package com.pelmefen.abiviewersdk.utils.application

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

object ApplicationUtils {

    fun isDebugMode(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun getAppVersionName(context: Context): String? = getPackageInfo(context)?.versionName

    /**
     * getLongVersionCode combines the major and plain version codes; 0 is returned when the
     * package info cannot be read.
     */
    fun getAppVersionCode(context: Context): Long =
        getPackageInfo(context)?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L

    private fun getPackageInfo(context: Context): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
