package com.pelmefen.abiviewersdk.sdk.adv

import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.pelmefen.abiviewersdk.R

/**
 * The app's banner ads: on when the flavour enables them (R.bool.sdk_adv_enabled) and names an ad
 * unit (R.string.sdk_adv_unit_id).
 */
object AdvUtils {

    fun advEnabled(context: Context): Boolean =
        context.resources.getBoolean(R.bool.sdk_adv_enabled) && context.getString(R.string.sdk_adv_unit_id).isNotEmpty()

    /** Puts [adView] in [container] and requests a banner for it. */
    fun requestStandardAdv(context: Context, container: ViewGroup, adView: AdManagerAdView) {
        adView.adUnitId = context.getString(R.string.sdk_adv_unit_id)
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdManagerAdRequest.Builder().build())
    }
}
