/*
 * Runs PurchasesManager against the Store with one recording callback object. The test first asks
 * for prices and checks that only a sold sku gets one. It then makes a purchase while Store.paid
 * is false and checks that it is reported as failed, and that a restore completes. After setting
 * Store.paid it buys again, waits for the success callback, and takes apart the claim handed over.
 * The claim's receipt is JSON naming the sku, its id is the MD5 of that receipt, and its
 * validation data records item type, action and signature.
 */
package com.pelmefen.abiviewersdk.billing

import android.app.Activity
import com.pelmefen.abiviewersdk.billing.models.ReceiptClaimBuilder
import com.pelmefen.abiviewersdk.billing.store.Store
import com.pelmefen.abiviewersdk.entitlements.models.Claim
import com.pelmefen.abiviewersdk.utils.string.HashUtils
import com.pelmefen.iltirreno.AppHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchasesManagerTest {

    private val events = mutableListOf<String>()
    private var claim: Claim? = null
    /**
     * Each callback adds a tag naming the sku; the success callback also keeps the claim for the
     * later checks.
     */
    private val callbacks = object : IPurchaseManagerCallbacks {
        override fun onItemAlreadyOwned(alreadyOwnedSku: String?, type: Purchases.ItemType) { events += "owned $alreadyOwnedSku" }
        override fun onItemPurchaseCanceled(canceledSku: String?, type: Purchases.ItemType) { events += "canceled $canceledSku" }
        override fun onItemPurchaseFailed(failedSku: String?, type: Purchases.ItemType) { events += "failed $failedSku $type" }
        override fun onItemPurchasedSuccessAndReceiptVerificationFail(purchasedSku: String?, itemType: Purchases.ItemType?, notVerifiedClaim: Claim?) {
            events += "unverified $purchasedSku"
        }
        override fun onItemPurchasedSuccess(purchasedSku: String, type: Purchases.ItemType, verifiedClaim: Claim?) {
            events += "purchased $purchasedSku $type"
            claim = verifiedClaim
        }
        override fun onItemsPriceChanged(changedPriceSkus: ArrayList<String>?) { events += "prices $changedPriceSkus" }
        override fun onRestoreTransactionComplete(restored: List<String>?, restoreFailed: List<String>?) { events += "restored" }
        override fun onRestoreTransactionsFails() { events += "restore failed" }
    }

    /**
     * PurchasesManager is reached through getInstance and Store.paid is shared, so both are reset
     * to keep later tests unpaid and free of this callback object.
     */
    @After
    fun tearDown() {
        Store.paid = false
        PurchasesManager.getInstance().unregisterCallbacks(callbacks)
    }

    @Test
    fun theStoreSellsAtItsPricesAndCompletesNoPurchaseUntilPaidWhenThePurchaseCarriesItsReceiptClaim() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = PurchasesManager.getInstance()
        manager.registerCallbacks(callbacks)

        // One sku is sold and one isn't; the one that isn't sold gets a null price instead of an
        // error.
        manager.requestEntitlementsPrice(activity, listOf("iltirreno_li_3", "not_sold"))
        assertEquals("1,50 €", manager.getPrice("iltirreno_li_3"))
        assertNull(manager.getPrice("not_sold"))

        // With Store.paid still false, this purchase must end in "failed", and the restore that
        // follows reports "restored".
        manager.launchPurchase(activity, "iltirreno_li_3", Purchases.ItemType.ENTITLED)
        manager.launchRestorePurchases(activity)
        // Price-change events are dropped because their number and timing are not under test.
        assertEquals(listOf("failed iltirreno_li_3 ENTITLED", "restored"), events.filterNot { it.startsWith("prices") })

        Store.paid = true
        // This purchase completes asynchronously, so the test polls with AppHost.runUntil and
        // asserts that the success event arrived.
        manager.launchPurchase(activity, "iltirreno_li_3", Purchases.ItemType.ENTITLED)
        assertTrue(AppHost.runUntil { "purchased iltirreno_li_3 ENTITLED" in events })
        val claim = claim!!
        @Suppress("UNCHECKED_CAST") val data = claim["validationData"] as Map<String, String?>
        val receipt = data["receipt"]!!
        assertEquals("iltirreno_li_3", JSONObject(receipt).getString("productId"))
        // The claim id is the 32-digit MD5 hex of the receipt string, so the same receipt always
        // yields the same id.
        assertEquals(HashUtils.md5Hash(receipt), claim.id)
        assertEquals(listOf("playstore", "receipt"), listOf(claim["source"], claim["type"]))
        assertEquals(listOf("inapp", "purchase", "stand-in-signature"), listOf(data["itemType"], data["action"], data["signature"]))
        // An empty second argument makes the builder return no claim at all.
        assertNull(ReceiptClaimBuilder.buildPlaystoreClaim(Purchases.ItemType.ENTITLED, "", "s", "purchase"))
    }
}
