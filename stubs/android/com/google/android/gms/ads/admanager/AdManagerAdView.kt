// STAND-IN: replaces the ad library's AdManagerAdView and AdManagerAdRequest (no served package
// holds com.google.android.gms.ads.admanager). It is an empty view that loads and shows no ad.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.widget.FrameLayout

class AdManagerAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null

    fun loadAd(request: AdManagerAdRequest) {}

    fun resume() {}

    fun pause() {}

    fun destroy() {}
}

class AdManagerAdRequest private constructor() {
    class Builder {
        fun build(): AdManagerAdRequest = AdManagerAdRequest()
    }
}
