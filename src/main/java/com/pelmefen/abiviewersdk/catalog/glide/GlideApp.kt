package com.pelmefen.abiviewersdk.catalog.glide

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's Glide entry point (what Glide's annotation processor would generate for an app module;
 * no processor runs in this build).
 */
object GlideApp {
    @JvmStatic
    fun with(view: View): RequestManager = Glide.with(view)

    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
