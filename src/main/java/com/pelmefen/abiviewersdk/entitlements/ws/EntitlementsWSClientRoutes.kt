/*
 * Builds web-service routes from the shared entitlements config. When constructed, it also
 * captures the app version, platform, device id and application id.
 */
package com.pelmefen.abiviewersdk.entitlements.ws

import android.content.Context
import android.net.Uri

import com.pelmefen.abiviewersdk.core.WSRoute
import com.pelmefen.abiviewersdk.entitlements.config.EntitlementsManagerConfigManager
import com.pelmefen.abiviewersdk.utils.application.ApplicationUtils
import com.pelmefen.abiviewersdk.utils.device.DeviceUtils

class EntitlementsWSClientRoutes(context: Context) {
    private var mAppVersion: String?
    private var mAppPlatform: String? = null
    private var mDeviceId: String?
    private var mAppId: String?

    private val crmWSURL: String get() {
        // The base URL is reread from the config on every route access, so a config change applies
        // to the next route built.
        val mEntitlementsManagerConfigManager = EntitlementsManagerConfigManager.INSTANCE
        return mEntitlementsManagerConfigManager.crmServiceBaseURL
    }

    val itemAccessRoute get(): WSRoute {
        // The path is appended with no separator, so the base URL must end with "/".
        val uri = Uri.parse("${crmWSURL}authorizations/is-authorized-web")
        return WSRoute(uri)
    }

    init {
        // Stored as version name, a space, then version code, for example "2.1 21".
        mAppVersion = ApplicationUtils.getAppVersionName(context) + " " +
                ApplicationUtils.getAppVersionCode(context)
        val mEntitlementsManagerConfigManager = EntitlementsManagerConfigManager.INSTANCE
        mAppPlatform = mEntitlementsManagerConfigManager.platform
        mDeviceId = DeviceUtils.getAndroidDeviceId(context)
        mAppId = mEntitlementsManagerConfigManager.applicationId
    }
}
