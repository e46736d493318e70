/*
 * Carries entitlements settings for EntitlementsManager.init under the names
 * EntitlementsManagerConfigManager reads; platform, apiVersion and format are fixed.
 */
package com.pelmefen.abiviewersdk.entitlements.config

class EntitlementsManagerConfig(
    baseUrl: String,
    targetFlavor: String,
    productCode: String,
    var ticketType: String
) {
    var crmServiceBaseUrl: String = baseUrl
    var applicationId: String = targetFlavor
    var domain: String = productCode

    val platform: String = "and"
    val apiVersion: String = "v3"
    val format: String = "json"
}
