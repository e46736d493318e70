/*
 * Receives the outcome of each purchase flow, price refresh and restore, with the sku and item
 * type involved.
 */
package com.pelmefen.abiviewersdk.billing

import com.pelmefen.abiviewersdk.entitlements.models.Claim

/**
 * Purchase events; PurchasesManager stops forwarding at the first callback that is not active.
 */
interface IPurchaseManagerCallbacks {
    /**
     * Defaults to true, so an implementation that does not override it receives every event.
     */
    fun callbackIsActive(): Boolean = true
    fun onItemAlreadyOwned(alreadyOwnedSku: String?, type: Purchases.ItemType)
    fun onItemPurchaseCanceled(canceledSku: String?, type: Purchases.ItemType)
    fun onItemPurchaseFailed(failedSku: String?, type: Purchases.ItemType)
    /**
     * notVerifiedClaim defaults to null, so callers may leave it out.
     */
    fun onItemPurchasedSuccessAndReceiptVerificationFail(purchasedSku: String?, itemType: Purchases.ItemType?, notVerifiedClaim: Claim? = null)
    /**
     * Unlike the failure callbacks, purchasedSku and type are non-null here.
     */
    fun onItemPurchasedSuccess(purchasedSku: String, type: Purchases.ItemType, verifiedClaim: Claim?)
    fun onItemsPriceChanged(changedPriceSkus: ArrayList<String>?)
    fun onRestoreTransactionComplete(restored: List<String>?, restoreFailed: List<String>?)
    fun onRestoreTransactionsFails()
}
