package com.pelmefen.abiviewersdk.sdk.fcm.config

/**
 * @param baseUrl the push service's base URL, ending with "/"
 * @param targetFlavor the app id the push service knows this app by
 */
class FCMConfig(var baseUrl: String, var targetFlavor: String) {
    val platform: String = "and"
}
