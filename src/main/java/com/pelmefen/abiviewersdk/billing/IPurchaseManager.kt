/*
 * Contract for the purchase manager. Callers register callbacks to receive outcomes, then start
 * purchases, restores and price requests as suspend calls; getPrice reads a price already fetched.
 */
package com.pelmefen.abiviewersdk.billing

import android.app.Activity
import android.content.Context

interface IPurchaseManager {
    fun registerCallbacks(callbacks: IPurchaseManagerCallbacks)
    fun unregisterCallbacks(callbacks: IPurchaseManagerCallbacks)
    suspend fun launchPurchase(mContext: Activity, itemSku: String, type: Purchases.ItemType)
    suspend fun launchRestorePurchases(mContext: Activity)
    suspend fun requestEntitlementsPrice(context: Context, entitlementsSkus: List<String>?)
    suspend fun requestSubscriptionsPrice(context: Context, subscriptionSkus: List<String>?)
    fun getPrice(sku: String): String?
    fun handleOnDestroyApplication()
}
