package com.pelmefen.abiviewersdk.utils.device

import android.os.Environment

/**
 * Sizes in bytes of the internal data partition and of the primary external storage (0 when absent).
 */
object StorageUtils {

    fun getInternalTotalSpace(): Long = Environment.getDataDirectory().totalSpace

    fun getInternalFreeSpace(): Long = Environment.getDataDirectory().usableSpace

    @Suppress("DEPRECATION")
    fun getExternalTotalSpace(): Long = Environment.getExternalStorageDirectory().totalSpace

    @Suppress("DEPRECATION")
    fun getExternalFreeSpace(): Long = Environment.getExternalStorageDirectory().usableSpace
}
