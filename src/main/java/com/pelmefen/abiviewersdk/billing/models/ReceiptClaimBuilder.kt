package com.pelmefen.abiviewersdk.billing.models

import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.entitlements.models.Claim
import com.pelmefen.abiviewersdk.utils.string.HashUtils
import org.json.JSONException
import java.io.UnsupportedEncodingException

/**
 * Builds the claim that carries a store receipt to the entitlements service, in the shape of the
 * login claim (id, source, type, validationData).
 */
object ReceiptClaimBuilder {
    private const val KEY_ID = "id"
    private const val KEY_SOURCE = "source"
    private const val KEY_TYPE = "type"
    private const val KEY_VALIDATION_DATA = "validationData"

    /**
     * @param receipt the store's purchase data (or its order id on restore); null gives no claim
     * @param action "purchase" or "restore"
     */
    @Throws(JSONException::class, UnsupportedEncodingException::class)
    fun buildPlaystoreClaim(type: Purchases.ItemType, receipt: String?, signature: String?, action: String): Claim? {
        if (receipt.isNullOrEmpty()) return null
        val result = Claim()
        result[KEY_ID] = HashUtils.md5Hash(receipt)
        result[KEY_SOURCE] = "playstore"
        result[KEY_TYPE] = "receipt"
        // The store's receipt as the service validates it, with what it buys and why.
        result[KEY_VALIDATION_DATA] = mapOf(
            "receipt" to receipt,
            "signature" to signature,
            "itemType" to type.value,
            "action" to action
        )
        return result
    }
}
