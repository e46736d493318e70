package com.pelmefen.abiviewersdk.sdk.catalog.activity

import android.widget.Button
import android.widget.ImageView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.billing.IPurchaseManagerCallbacks
import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.entitlements.models.Claim
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.iltirreno.AppHost
import com.pelmefen.iltirreno.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseLimboJobTest {

    private val app = RuntimeEnvironment.getApplication() as Application
    private val issueId = "ILTIRRENO-LI-3"

    /** The purchase screen the catalog opens after its download attempt of the paid issue (signed out). */
    private fun purchaseScreen(): PurchaseLimboActivity {
        AppHost.start(app)
        MagazineDataManager.getInstance().setMagazineId(app, "ILTIRRENO")
        AppHost.launch(app, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val catalog = AppHost.launch(app, AppHost.nextActivity(app)!!) as CatalogActivity
        if (LoginManager.getInstance().isUserLoggedIn(catalog)) AppHost.signOut(catalog)
        assertTrue(AppHost.runUntil { CatalogDataManager.getInstance().getIssueById(app, issueId) != null })
        catalog.actionIssueDownload(issueId)
        return AppHost.launch(app, AppHost.nextActivity(app)!!) as PurchaseLimboActivity
    }

    @Test
    fun thePurchaseScreenShowsThePaidIssueWithCoverAndPriceAndAPurchaseEndsUnpaid() {
        PurchasesManager.init(app, true, app.subscriptionExternalLink)
        val failed = mutableListOf<String?>()
        val screen = purchaseScreen()
        val callbacks = object : IPurchaseManagerCallbacks {
            override fun onItemPurchaseFailed(failedSku: String?, type: Purchases.ItemType) { failed += failedSku }
            override fun onItemAlreadyOwned(alreadyOwnedSku: String?, type: Purchases.ItemType) {}
            override fun onItemPurchaseCanceled(canceledSku: String?, type: Purchases.ItemType) {}
            override fun onItemPurchasedSuccessAndReceiptVerificationFail(purchasedSku: String?, itemType: Purchases.ItemType?, notVerifiedClaim: Claim?) {}
            override fun onItemPurchasedSuccess(purchasedSku: String, type: Purchases.ItemType, verifiedClaim: Claim?) {}
            override fun onItemsPriceChanged(changedPriceSkus: ArrayList<String>?) {}
            override fun onRestoreTransactionComplete(restored: List<String>?, restoreFailed: List<String>?) {}
            override fun onRestoreTransactionsFails() {}
        }
        PurchasesManager.getInstance().registerCallbacks(callbacks)
        val price = screen.findViewById<Button>(R.id.issue_state_btn)
        assertTrue(AppHost.runUntil { price.text == "1,50 €" && screen.findViewById<ImageView>(R.id.panning_view).drawable != null })
        assertEquals(CatalogDataManager.getInstance().getIssueById(app, issueId)!!.getLabel(CatalogViewModel.formatter), screen.supportActionBar?.title)

        AppHost.tap(price)
        assertTrue(AppHost.runUntil { failed == listOf("iltirreno_li_3") })
        assertNull(AppHost.nextActivity(app, 2))
        assertEquals(IIssueLocalState.State.NOT_DOWNLOADED, IssueDataManager.getInstance().getIssueLocalState(issueId)?.state)
        PurchasesManager.getInstance().unregisterCallbacks(callbacks)
    }

    @Test
    fun withInAppPurchaseOffTheSubscriptionButtonOpensTheExternalLink() {
        val screen = purchaseScreen()
        assertTrue(AppHost.runUntil { AppHost.findByText(screen.window.decorView, "Subscribe") != null })
        AppHost.tap(AppHost.findByText(screen.window.decorView, "Subscribe")!!)
        assertEquals("https://paywall.crm.example/newspaper", AppHost.nextActivity(app)!!.dataString)
    }
}
