package com.pelmefen.abiviewersdk.sdk.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.pelmefen.abiviewersdk.sdk.fcm.config.FCMConfigManager
import kotlin.concurrent.thread

/**
 * Receives this device's push token and registers it with the viewer's push service (a blocking call, so on a
 * thread of its own).
 */
class VPFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        thread { VPFCMClient.getToken(token, FCMConfigManager.INSTANCE.appId) }
    }
}
