// STAND-IN: replaces the app store's billing service (the store app and its billing library are not part of this
// build). It sells at the prices of store.json beside this file and answers unpaid: no purchase completes and
// nothing is restored. Only tests set [paid]; then purchases complete with a receipt and are restored.
package com.pelmefen.abiviewersdk.billing.store

import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import java.io.File
import java.util.UUID

object Store {

    /** A completed purchase: the store's purchase data (JSON) and its signature. */
    class Receipt(val sku: String, val type: String, val orderId: String, val data: String, val signature: String)

    @VisibleForTesting
    var paid = false

    private val bought = mutableListOf<Receipt>()

    /** The formatted price of each of [skus] that the store sells. */
    fun prices(skus: List<String>): Map<String, String> {
        val prices = JSONObject(File("stubs/android/com/pelmefen/abiviewersdk/billing/store/store.json").readText())
        return skus.filter { prices.has(it) }.associateWith { prices.getString(it) }
    }

    /** The receipt of the purchase, or null: the purchase did not complete. */
    fun purchase(sku: String, type: String): Receipt? {
        if (!paid) return null
        val orderId = "ORDER." + UUID.randomUUID()
        val data = JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
            .put("purchaseToken", UUID.randomUUID().toString()).toString()
        return Receipt(sku, type, orderId, data, "stand-in-signature").also { bought += it }
    }

    fun restore(): List<Receipt> = if (paid) bought.toList() else emptyList()
}
