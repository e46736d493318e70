/*
 * Wraps a string-keyed map of authorization values and exposes typed getters over a fixed set of
 * keys.
 */
package com.pelmefen.abiviewersdk.entitlements.models

class ItemAccessTokens : HashMap<String, Any>() {

    /**
     * Unlike the nullable getters below, this cast throws when the key is missing or holds a
     * non-Boolean value.
     */
    val authorized: Boolean
        get() = this[AUTHORIZED] as Boolean

    val policy: String?
        get() = this[POLICY] as? String

    val signature: String?
        get() = this[SIGNATURE] as? String

    val keyPairId: String?
        get() = this[KEY_PAIR_ID] as? String

    companion object {

        const val AUTHORIZED = "authorized"
        const val POLICY = "Policy"
        const val SIGNATURE = "Signature"
        const val KEY_PAIR_ID = "Key-Pair-Id"
    }
}
