package com.pelmefen.abiviewersdk.sdk.fcm

import com.google.firebase.messaging.FirebaseMessaging
import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfig
import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfigManager
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.PushService
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class VPFCMClientTest {

    companion object {
        /** The push service is up before the app starts. */
        @BeforeClass
        @JvmStatic
        fun pushServiceUp() {
            StubServer.start()
            PushService.registrations.clear()
        }
    }

    @Test
    fun theStartingAppRegistersItsPushTokenAndRegistrationFailsWhileTheServiceIsDown() {
        assertTrue(AppHost.runUntil { "ILTIRRENO/and/${FirebaseMessaging.TOKEN}" in PushService.registrations })
        assertTrue(VPFCMClient.getToken("token-2", "ILTIRRENO"))

        FCMConfigManager.init(FCMConfig("https://127.0.0.1:9/pn/", "ILTIRRENO"))
        assertFalse(VPFCMClient.getToken("token-3", "ILTIRRENO"))
    }
}
