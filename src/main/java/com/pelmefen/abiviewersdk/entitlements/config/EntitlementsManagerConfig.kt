package com.pelmefen.abiviewersdk.entitlements.config

class EntitlementsManagerConfig(
    var crmServiceBaseUrl: String,
    var applicationId: String,
    var domain: String,
    var ticketType: String
) {
    /**
     * These three are fixed values and cannot be set through the constructor.
     */
    val platform: String = "and"
    val apiVersion: String = "v3"
    val format: String = "json"
}
