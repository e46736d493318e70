/*
 * Builds the claim map sent on login. It holds the configured source, a fixed "user" type, and the
 * raw login form as validation data. It also holds an id hashed from the current time and the
 * device id.
 */
package com.pelmefen.abiviewersdk.login

import android.content.Context
import com.pelmefen.abiviewersdk.entitlements.models.Claim
import com.pelmefen.abiviewersdk.login.config.LoginManagerConfigManager
import com.pelmefen.abiviewersdk.login.interfaces.ILoginClaimBuilder
import com.pelmefen.abiviewersdk.utils.device.DeviceUtils
import com.pelmefen.abiviewersdk.utils.string.HashUtils
import java.util.Date

class DefaultLoginClaimBuilder : ILoginClaimBuilder {
    companion object {
        private const val KEY_ID = "id"
        private const val KEY_SOURCE = "source"
        private const val KEY_APP_VERSION = "appVersion"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_PLATFORM = "platform"
        private const val KEY_TYPE = "type"
        private const val KEY_VALIDATION_DATA = "validationData"

        /**
         * These two keys are not read in this class.
         */
        const val KEY_FORM_USERNAME = "username"
        const val KEY_FORM_PASSWORD = "password"
    }

    override fun buildLoginClaim(
        applicationContext: Context?,
        loginForm: Map<String, String?>?
    ): Claim {
        val result = Claim()
        result[KEY_SOURCE] = LoginManagerConfigManager.getInstance().source
        // Date's string form has one-second resolution, so calls on the same device within the
        // same second give the same id. A null context puts the text "null" in place of the device
        // id.
        result[KEY_ID] =
            HashUtils.md5Hash("${Date()}_${applicationContext?.let { DeviceUtils.getAndroidDeviceId(it) }}")
        result[KEY_TYPE] = "user"
        // The form map goes into the claim as given, including a null map.
        result[KEY_VALIDATION_DATA] = loginForm

        return result
    }
}
