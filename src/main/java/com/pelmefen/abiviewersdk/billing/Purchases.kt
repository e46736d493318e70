package com.pelmefen.abiviewersdk.billing

import android.app.Activity
import android.content.Context
import com.pelmefen.abiviewersdk.billing.manager.PurchaseFlowResult
import com.pelmefen.abiviewersdk.billing.store.Store

/**
 * The app's side of the store (stand-in in stubs/android): initialisation, prices, purchase and restore.
 */
class Purchases private constructor() {

    enum class ItemType(val value: String) {
        SUBSCRIPTION("subs"), CONSUMABLE("consumable"), ENTITLED("inapp"), UNKNOWN("");

        companion object {
            fun getType(value: String?): ItemType = entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }

    enum class PurchaseResult { SUCCESS, FAILED, CANCELED, ALREADY_OWNED }

    class PurchaseableItem(val sku: String, val xrItemType: ItemType) {
        companion object {
            fun fromSkuAndItemType(sku: String, type: ItemType) = PurchaseableItem(sku, type)
        }
    }

    class Price(val formattedPrice: String?)

    /** A purchase the store gives back on restore; itemType is an [ItemType.value]. */
    class RestoredProduct(val sku: String, val itemType: String?, val orderId: String?, val signature: String?)

    interface PurchaseListener {
        fun onPurchaseEnd(result: PurchaseFlowResult)
    }

    interface PriceChangedListener {
        fun pricesUpdated(changedSkus: ArrayList<String>?)
    }

    var isInitialized = false
        private set
    private val prices = HashMap<String, Price>()
    private var priceChangedListener: PriceChangedListener? = null

    fun initialize(context: Context, purchaseListener: PurchaseListener, priceChangedListener: PriceChangedListener): Boolean {
        this.priceChangedListener = priceChangedListener
        isInitialized = true
        return true
    }

    /** The store's answer goes to [listener]: SUCCESS with its receipt, or FAILED when it did not complete. */
    fun purchase(activity: Activity, item: PurchaseableItem, listener: PurchaseListener) {
        val receipt = Store.purchase(item.sku, item.xrItemType.value)
        listener.onPurchaseEnd(
            if (receipt == null) PurchaseFlowResult(PurchaseResult.FAILED, item)
            else PurchaseFlowResult(PurchaseResult.SUCCESS, item, receipt.data, receipt.signature)
        )
    }

    fun restorePurchases(context: Context): List<RestoredProduct>? =
        Store.restore().map { RestoredProduct(it.sku, it.type, it.orderId, it.signature) }

    /** Keeps the store's prices of [items]; the skus whose price changed go to the price listener. */
    fun requestPrices(context: Context, items: List<PurchaseableItem>) {
        val changed = ArrayList<String>()
        Store.prices(items.map { it.sku }).forEach { (sku, price) ->
            if (prices[sku]?.formattedPrice != price) changed.add(sku)
            prices[sku] = Price(price)
        }
        if (changed.isNotEmpty()) priceChangedListener?.pricesUpdated(changed)
    }

    fun getPrice(sku: String): Price? = prices[sku]

    fun onDestroy() {
        priceChangedListener = null
        isInitialized = false
    }

    companion object {
        private val sInstance: Purchases by lazy { Purchases() }
        fun getInstance(): Purchases = sInstance
    }
}
