package com.pelmefen.abiviewersdk.billing

import android.app.Activity
import android.content.Context
import com.pelmefen.abiviewersdk.billing.manager.PurchaseFlowResult

/**
 * The app's side of the store: initialisation, prices, purchase and restore.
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

    class Price(val sku: String, val formattedPrice: String?)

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

    // TODO(#8): ask the store stand-in in stubs/; until then every purchase ends unpaid.
    fun purchase(activity: Activity, item: PurchaseableItem, listener: PurchaseListener) {
        listener.onPurchaseEnd(PurchaseFlowResult(PurchaseResult.FAILED, item))
    }

    // TODO(#8): ask the store stand-in in stubs/; until then there is nothing to restore.
    fun restorePurchases(context: Context): List<RestoredProduct>? = emptyList()

    // TODO(#8): read the prices from the store stand-in's data file.
    fun requestPrices(context: Context, items: List<PurchaseableItem>) {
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
