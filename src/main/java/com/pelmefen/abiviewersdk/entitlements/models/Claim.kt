package com.pelmefen.abiviewersdk.entitlements.models

/**
 * A claim sent to the entitlements service: a plain key/value map whose "id" entry identifies it.
 */
class Claim : HashMap<String, Any?>() {
    val id: String
        get() = this["id"]?.toString() ?: ""
}
