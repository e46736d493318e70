/*
 * Runs in-app billing for the SDK through one shared instance: purchase, restore and price
 * requests first initialize the Purchases store lazily with the application context saved by init,
 * and purchase and restore also check the network first. Store results come back through the
 * listener methods onPurchaseEnd and pricesUpdated, are turned into IPurchaseManagerCallbacks
 * events and passed to the registered callbacks in the order they were registered. A successful
 * purchase is wrapped in a Playstore claim, and the success event is posted to the main thread.
 * init must run before the first billing call, or initialization returns false and those calls end
 * without effect.
 */
package com.pelmefen.abiviewersdk.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelmefen.abiviewersdk.billing.manager.PurchaseFlowResult
import com.pelmefen.abiviewersdk.billing.models.ReceiptClaimBuilder
import com.pelmefen.abiviewersdk.entitlements.exceptions.EntitlementsException
import com.pelmefen.abiviewersdk.entitlements.models.Claim
import com.pelmefen.abiviewersdk.utils.network.NetworkUtils
import org.json.JSONException
import timber.log.Timber
import java.io.UnsupportedEncodingException
import java.util.concurrent.Executors

class PurchasesManager private constructor() : IPurchaseManager, IPurchaseManagerCallbacks, Purchases.PurchaseListener, Purchases.PriceChangedListener {

    //set once the store manager initialization has succeeded
    private var initializing = false

    //registered purchase callbacks
    private val callbacksList = mutableListOf<IPurchaseManagerCallbacks>()

    /**
     * Returns the value of the default implementation inherited from the interface.
     */
    override fun callbackIsActive(): Boolean = super.callbackIsActive()

    /**
     * Registering the same object twice makes it receive every event twice.
     */
    override fun registerCallbacks(callbacks: IPurchaseManagerCallbacks) {
        callbacksList.add(callbacks)
    }

    /**
     * Only the first matching entry is removed, so a callback registered twice stays registered
     * once.
     */
    override fun unregisterCallbacks(callbacks: IPurchaseManagerCallbacks) {
        callbacksList.remove(callbacks)
    }

    /*
     * Billing Section
     */

    override suspend fun launchPurchase(mContext: Activity, itemSku: String, type: Purchases.ItemType) {
        // With no connection the request is dropped and no callback is fired.
        if(!NetworkUtils.checkConnection(mContext)) return
        if(!storeManagerLazyInitialize()) return
        val purchaseableItem = Purchases.PurchaseableItem.fromSkuAndItemType(itemSku, type)
        // Passing this as the listener sends the outcome of the flow to onPurchaseEnd.
        Purchases.getInstance().purchase(mContext, purchaseableItem, this)
    }

    override suspend fun launchRestorePurchases(mContext: Activity) {
        if(!NetworkUtils.checkConnection(mContext)) return
        if (!storeManagerLazyInitialize()) return
        // A null result leads to onRestoreTransactionsFails. A non-null list, even an empty one,
        // takes the completion path.
        val restoredPurchases = Purchases.getInstance().restorePurchases(mContext)
        restoredPurchases?.also { restoredList ->
            val restoredEntSkuReceiptId = mutableMapOf<String, String>()
            val failRestoredReceipts = mutableListOf<String>()
            val claims: MutableList<Claim> = ArrayList()

            // A claim that builds goes into claims, while a null claim or a JSON or encoding
            // exception records the sku as failed. For example, with three products where one
            // build returns null, claims holds two entries and failRestoredReceipts holds one sku.
            restoredList.forEach { restoredProduct ->
                try {
                    ReceiptClaimBuilder.buildPlaystoreClaim(
                        Purchases.ItemType.getType(restoredProduct.itemType),
                        restoredProduct.orderId,
                        restoredProduct.signature,
                        "restore"
                    )?.also { restoredClaim ->
                        claims.add(restoredClaim)
                        // Keyed by claim id, so two restored products whose claims share an id
                        // keep only the later sku.
                        restoredEntSkuReceiptId[restoredClaim.id] = restoredProduct.sku
                    } ?: failRestoredReceipts.add(restoredProduct.sku)
                } catch(ex: JSONException) {
                    ex.printStackTrace()
                    failRestoredReceipts.add(restoredProduct.sku)
                } catch(ex: UnsupportedEncodingException) {
                    ex.printStackTrace()
                    failRestoredReceipts.add(restoredProduct.sku)
                }
            }
            onRestoreTransactionComplete(listOf(),listOf())
        } ?: onRestoreTransactionsFails()
    }


    override suspend fun requestEntitlementsPrice(context: Context, entitlementsSkus: List<String>?) {
        // A null list skips the request, but an empty list still calls requestPrices with no
        // items. There is no connectivity check here, unlike launchPurchase.
        if(storeManagerLazyInitialize() && entitlementsSkus != null) {
            val purchaseableItems = mutableListOf<Purchases.PurchaseableItem>()
            entitlementsSkus.forEach {
                // Every sku is tagged ENTITLED, whatever kind of product it names.
                purchaseableItems.add(Purchases.PurchaseableItem.fromSkuAndItemType(it, Purchases.ItemType.ENTITLED))
            }
            Purchases.getInstance().requestPrices(context, purchaseableItems)
        }
    }

    override suspend fun requestSubscriptionsPrice(context: Context, subscriptionSkus: List<String>?) {
        if(storeManagerLazyInitialize() && subscriptionSkus != null) {
            val purchaseableItems = mutableListOf<Purchases.PurchaseableItem>()
            subscriptionSkus.forEach {
                // Every sku is tagged SUBSCRIPTION.
                purchaseableItems.add(Purchases.PurchaseableItem.fromSkuAndItemType(it, Purchases.ItemType.SUBSCRIPTION))
            }
            Purchases.getInstance().requestPrices(context, purchaseableItems)
        }
    }

    /**
     * Returns null when Purchases has no price for the sku, and otherwise its formatted price
     * string.
     */
    override fun getPrice(sku: String): String? {
        return  Purchases.getInstance().getPrice(sku)?.let {
            it.formattedPrice
        }
    }

    /**
     * The initializing flag is not reset. If it is already true, later calls skip initialize and
     * depend only on Purchases.isInitialized.
     */
    override fun handleOnDestroyApplication() {
        Purchases.getInstance().onDestroy()
    }

    /**
     * Initializes the store manager on first use.
     * @return true if the store manager is initialized
     */
    private suspend fun storeManagerLazyInitialize(): Boolean {

        //if the purchase manager is already initialized
        if (Purchases.getInstance().isInitialized || initializing) {
            // Returns the store's current state rather than true. If the flag is set but the store
            // reports it is not initialized, the result is false and no new attempt is made.
            return Purchases.getInstance().isInitialized
        }

        //without an application context the initialization fails
        val initializeBool = mAppContext?.let {
            // This instance is registered as both the purchase listener and the price-change
            // listener, so store events come back into this class.
            Purchases.getInstance().initialize(it, this, this)
        } ?: false

        if (initializeBool) {
            Timber.d("Store Manager: initialization complete")
            initializing = true
        } else {
            //store debug log for failed initialization
            Timber.d("Store Manager: initialization fail")
            initializing = false
        }

        return initializeBool
    }


    /*
     * Billing Callback section
     *
     * Each callback is forwarded to the registered callbacks; forwarding stops at the first inactive one.
     */

    /**
     * @param alreadyOwnedSku : String
     * @param type : Purchases.ItemType
     */
    override fun onItemAlreadyOwned(alreadyOwnedSku: String?, type: Purchases.ItemType) {
        // The list is iterated directly, so a callback that registers or unregisters during
        // forwarding makes the iteration throw ConcurrentModificationException.
        callbacksList.forEach {
            if(!it.callbackIsActive()) return
            it.onItemAlreadyOwned(alreadyOwnedSku, type)
        }
    }

    /**
     * @param canceledSku: String
     */
    override fun onItemPurchaseCanceled(canceledSku: String?, type: Purchases.ItemType) {
        callbacksList.forEach {
            if(!it.callbackIsActive()) return
            it.onItemPurchaseCanceled(canceledSku, type)
        }
    }

    /**
     * @param type: Purchases.ItemType
     */
    override fun onItemPurchaseFailed(failedSku: String?, type: Purchases.ItemType) {
        callbacksList.forEach {
            if(!it.callbackIsActive()) return
            it.onItemPurchaseFailed(failedSku, type)
        }
    }


    /**
     * @param  purchasedSku: String
     * @param  itemType : SUBSCRIPTION, CONSUMABLE, ENTITLED
     * @param  notVerifiedClaim : the purchase claim, if one could be built
     */
    override fun onItemPurchasedSuccessAndReceiptVerificationFail(purchasedSku: String?, itemType: Purchases.ItemType?, notVerifiedClaim: Claim?) {
        callbacksList.forEach {
            if(!it.callbackIsActive()) return
            it.onItemPurchasedSuccessAndReceiptVerificationFail(purchasedSku, itemType, notVerifiedClaim)
        }
    }

    override fun onItemPurchasedSuccess(purchasedSku: String, type: Purchases.ItemType, verifiedClaim: Claim?) {
        callbacksList.forEach {
            if(!it.callbackIsActive()) return
            it.onItemPurchasedSuccess(purchasedSku, type, verifiedClaim)
        }
    }

    /**
     * @param changedPriceSkus ArrayList<String>
     */
    override fun onItemsPriceChanged(changedPriceSkus: ArrayList<String>?) {
        callbacksList.forEach {
            if(!it.callbackIsActive()) return
            it.onItemsPriceChanged(changedPriceSkus)
        }
    }

    override fun onRestoreTransactionComplete(restored: List<String>?, restoreFailed: List<String>?) {
        callbacksList.forEach {
            if(!it.callbackIsActive()) return
            it.onRestoreTransactionComplete(restored, restoreFailed)
        }
    }

    override fun onRestoreTransactionsFails() {
        callbacksList.forEach {
            if(!it.callbackIsActive()) return
            it.onRestoreTransactionsFails()
        }
    }

    /**
     * Holds the value given to init, and is true if init was never called.
     */
    val isInAppPurchaseEnable: Boolean
        get() {
            return mInAppPurchaseAvailable
        }

    /**
     * Null unless init was given a link.
     */
    val subscriptionExternalLink: String?
        get() {
            return mSubscriptionExternalLink
        }

    /**
     * Entry point for price changes from the store, turned into the onItemsPriceChanged event for
     * registered callbacks.
     */
    override fun pricesUpdated(changedSkus: ArrayList<String>?) {
        onItemsPriceChanged(changedSkus)
    }

    /**
     * Singleton instance of PurchasesManager
     */
    companion object {

        //Application context used to initialize the store manager
        private var mAppContext: Context? = null
        private var mSubscriptionExternalLink: String? = null
        private var mInAppPurchaseAvailable: Boolean = true

        /**
         * this represent the PurchaseManager singleton entry point.
         */
        private val instanceInitializer = { PurchasesManager() }
        /**
         * lazy with its default synchronized mode creates exactly one instance, even when
         * getInstance is first called from several threads at once.
         */
        private val instanceLazy = lazy(instanceInitializer)
        fun getInstance(): PurchasesManager = instanceLazy.value

        fun init(context: Application, inAppPurchaseAvailable: Boolean, subscriptionExternalLink: String? = null) {
            // Calling init again overwrites these values, but a store that is already initialized
            // is not set up again with the new context.
            this.mAppContext = context.applicationContext
            mInAppPurchaseAvailable = inAppPurchaseAvailable
            mSubscriptionExternalLink = subscriptionExternalLink
        }

        /**
         * Threads are created on demand and reused for the work that posts purchase results.
         */
        private val executor = Executors.newCachedThreadPool()
        /**
         * Handler on the main looper, so purchase success events reach callbacks on the main
         * thread.
         */
        private val handler = Handler(Looper.getMainLooper())

    }

    override fun onPurchaseEnd(result: PurchaseFlowResult) {

        when(result.result) {
            Purchases.PurchaseResult.SUCCESS -> {

            val sku = result.item?.sku
            val type = result.item?.xrItemType
            val data = result.data
            val sign = result.signature

            // Both sku and type are needed to build a claim. Otherwise the purchase is reported as
            // a verification failure with whatever values were present.
            if(sku != null && type != null) {
                try {
                    // The builder may return null, and a null claim is still reported as a success
                    // with no claim.
                    val claim = ReceiptClaimBuilder.buildPlaystoreClaim(
                            type,
                            data,
                            sign,
                            "purchase"
                    )
                    // The background task only posts to the main handler, so the success event
                    // comes later, after onPurchaseEnd has returned.
                    executor.execute {
                        try {
                            handler.post { this.onItemPurchasedSuccess(sku, type, claim) }
                        } catch (e: EntitlementsException) {
                            e.printStackTrace()
                            handler.post { this.onItemPurchasedSuccessAndReceiptVerificationFail(sku, type, claim) }
                        }
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    // On the exception paths the failure event runs at once on the calling thread,
                    // not through the handler, and only the sku and type are passed.
                    onItemPurchasedSuccessAndReceiptVerificationFail(sku,type)
                } catch (ex: UnsupportedEncodingException) {
                    ex.printStackTrace()
                    onItemPurchasedSuccessAndReceiptVerificationFail(sku,type)
                }
            } else {
                onItemPurchasedSuccessAndReceiptVerificationFail(sku,type)
            }
        }

        Purchases.PurchaseResult.FAILED -> {
            val sku = result.item?.sku
            // A result with no item is reported with a null sku and the UNKNOWN type. The canceled
            // and already-owned branches below do the same.
            val type = result.item?.xrItemType ?: Purchases.ItemType.UNKNOWN
            onItemPurchaseFailed(sku, type)
        }
        Purchases.PurchaseResult.CANCELED -> {
            val sku = result.item?.sku
            val type = result.item?.xrItemType ?: Purchases.ItemType.UNKNOWN
            onItemPurchaseCanceled(sku, type)
        }
        Purchases.PurchaseResult.ALREADY_OWNED -> {
            val sku = result.item?.sku
            val type = result.item?.xrItemType ?: Purchases.ItemType.UNKNOWN
            onItemAlreadyOwned(sku, type)
        }
        else -> {}

        }
    }
}
