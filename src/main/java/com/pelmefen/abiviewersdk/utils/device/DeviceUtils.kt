package com.pelmefen.abiviewersdk.utils.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceUtils {

    /**
     * Manufacturer and model, e.g. "Acme X1"; the model alone when it already starts with the
     * manufacturer.
     */
    val deviceName: String
        get() = if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
        else "${Build.MANUFACTURER} ${Build.MODEL}"

    val deviceModel: String
        get() = Build.MODEL

    val osVersion: String
        get() = Build.VERSION.RELEASE

    @SuppressLint("HardwareIds")
    fun getAndroidDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
