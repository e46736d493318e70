package com.pelmefen.abiviewersdk.sdk.settings.fragment

import com.pelmefen.abiviewersdk.ui.BaseWebViewFragment

/**
 * The settings' web page (FAQ, privacy, terms): SettingsActivity gives it the clicked item's URL.
 */
class SettingsWebViewFragment : BaseWebViewFragment()
