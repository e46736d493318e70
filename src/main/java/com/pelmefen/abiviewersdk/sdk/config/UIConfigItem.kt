package com.pelmefen.abiviewersdk.sdk.config

import android.content.Context

/**
 * One drawer or settings entry of the UI configuration.
 */
class UIConfigItem(
    val type: ActionType?,
    val navigationType: NavigationType?,
    val layoutType: LayoutType,
    val destinationClass: Class<*>?,
    private val titleRes: Int,
    val subtitle: String?,
    val drawableResId: Int,
    val additionalAttributes: AdditionalAttributes?
) {
    fun getTitle(context: Context): String? = if (titleRes != 0) context.getString(titleRes) else null

    /**
     * Extra values of an entry: the link of contact-us, tour and web entries (a mail address or
     * a URL, resolved from the links given to UIConfigurationManager.init).
     */
    class AdditionalAttributes(private val link: String?) {
        fun getLink(@Suppress("UNUSED_PARAMETER") context: Context): String? = link
    }
}
