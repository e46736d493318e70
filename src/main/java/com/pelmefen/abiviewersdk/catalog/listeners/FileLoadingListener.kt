package com.pelmefen.abiviewersdk.catalog.listeners

import java.io.File

/**
 * Outcome of getting a file (e.g. a cached cover) that may have to be loaded first.
 */
interface FileLoadingListener {
    fun onLoadingComplete(file: File?)
    fun onLoadingFail()
}
