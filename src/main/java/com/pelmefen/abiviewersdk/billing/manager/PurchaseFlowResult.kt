package com.pelmefen.abiviewersdk.billing.manager

import com.pelmefen.abiviewersdk.billing.Purchases

/**
 * How a purchase flow ended; data and signature are the store's receipt, set on SUCCESS.
 */
class PurchaseFlowResult(
    val result: Purchases.PurchaseResult,
    val item: Purchases.PurchaseableItem?,
    val data: String? = null,
    val signature: String? = null
)
