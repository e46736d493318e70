/*
 * Checks push registration: after the app starts, the push service must record the device token
 * under its magazine and platform key. Once FCMConfigManager points at a server that is down,
 * getToken must return false.
 */
package com.pelmefen.abiviewersdk.sdk.fcm

import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfig
import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfigManager
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.PushService

@RunWith(RobolectricTestRunner::class)
class VPFCMClientTest {

    @Test
    fun theDevicesTokenIsRegisteredAndRegistrationFailsWhileTheServiceIsDown() {
        // Cleared first, so only the registration from this start can satisfy the wait.
        PushService.registrations.clear()
        AppHost.start(RuntimeEnvironment.getApplication())
        assertTrue(AppHost.runUntil { "ILTIRRENO/and/${AppHost.PUSH_TOKEN}" in PushService.registrations })

        // Re-initialising the config redirects the next registration to the new address.
        FCMConfigManager.init(FCMConfig("https://cdn.viewer.example:9/pn/", "ILTIRRENO"))
        assertFalse(VPFCMClient.getToken("token-2", "ILTIRRENO"))
    }
}
