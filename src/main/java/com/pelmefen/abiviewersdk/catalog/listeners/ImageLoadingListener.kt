package com.pelmefen.abiviewersdk.catalog.listeners

import android.graphics.Bitmap
import android.view.View

/**
 * Progress of loading an image from imageUri into view.
 */
interface ImageLoadingListener {
    fun onLoadingStarted(imageUri: String, view: View?)
    fun onLoadingFailed(imageUri: String, view: View?)
    fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap?)
    fun onLoadingCancelled(imageUri: String, view: View?)
}
