/*
 * Drives the purchase screen for one paid issue under Robolectric, from its catalog cell to
 * PurchaseLimboActivity. purchaseScreen starts the app, ends any sign-in, waits for the issue's
 * cover cell, and lets each test decide how the screen is opened. It then checks the launch
 * intent's issue id and auth flag before launching the activity. cellView finds a cell's views by
 * walking up to the enclosing RecyclerView and asking its adapter which issue that holder binds.
 * The tests check the price and cover, a purchase reported as failed through registered callbacks,
 * the external subscription link, and a paid, signed-in user whose issue downloads.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.activity

import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.billing.IPurchaseManagerCallbacks
import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.server.EntitlementsService

@RunWith(RobolectricTestRunner::class)
class PurchaseLimboJobTest {

    /**
     * The cast to the app's own Application class gives the tests its configured links, such as
     * subscriptionExternalLink; it throws ClassCastException if Robolectric runs with any other
     * application class.
     */
    private val app = RuntimeEnvironment.getApplication() as Application
    /**
     * The one paid issue every test opens; cellView matches cells by it, purchaseScreen checks it
     * in the intent, and the download checks read its local state.
     */
    private val issueId = "ILTIRRENO-LI-3"

    /** The view [viewId] of the paid issue's cell in the catalog's tab shown. */
    private fun cellView(catalog: CatalogActivity, viewId: Int): View? = AppHost.views(catalog.window.decorView).firstOrNull { view ->
        val list = generateSequence(view.parent) { it.parent }.filterIsInstance<RecyclerView>().firstOrNull()
        // A view counts only if it has the wanted id, is on screen (so cells in tabs not shown are
        // skipped) and sits inside a RecyclerView whose adapter holds issueId at that holder's
        // position; && short-circuits, so the list is only used once it is known to be non-null,
        // and the adapter cast requires every such list to use NewsstandIssueMainAdapter.
        view.id == viewId && view.isShown && list != null &&
            (list.adapter as NewsstandIssueMainAdapter).getItemInPosition(list.findContainingViewHolder(view)!!.bindingAdapterPosition)?.id == issueId
    }

    /** The purchase screen that [open] opens from the paid issue's cell in the catalog (signed out). */
    private fun purchaseScreen(open: (CatalogActivity) -> Unit): PurchaseLimboActivity {
        AppHost.start(app)
        // The magazine id is set before the launcher activity starts, so anything the launch reads
        // from MagazineDataManager already sees it.
        MagazineDataManager.getInstance().setMagazineId(app, "ILTIRRENO")
        // The launcher activity is started first, and the catalog is whatever activity it asks to
        // start next; the !! turns a missing next activity into a test failure.
        AppHost.launch(app, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val catalog = AppHost.launch(app, AppHost.nextActivity(app)!!) as CatalogActivity
        // The screen must open signed out, as the false auth extra checked below requires, so any
        // session still signed in is ended first.
        if (LoginManager.getInstance().isUserLoggedIn(catalog)) AppHost.signOut(catalog)
        // Waits for the paid issue's cover cell to be shown, so open never runs against an empty
        // or unfilled list.
        assertTrue(AppHost.runUntil { cellView(catalog, R.id.ctl_newsstand_issue_cover) != null })
        open(catalog)
        // Whatever open does must start exactly one activity, and it is the intent read here.
        val intent = AppHost.nextActivity(app)!!
        // The auth extra is read with a default of true, so an intent that lacks the extra fails
        // the check just as a true flag would.
        assertEquals(issueId to false, intent.getStringExtra(PurchaseLimboActivity.EXTRA_ISSUE_ID) to intent.getBooleanExtra(PurchaseLimboActivity.EXTRA_ISSUE_AUTH, true))
        return AppHost.launch(app, intent) as PurchaseLimboActivity
    }

    @Test
    fun thePurchaseScreenShowsThePaidIssueWithCoverAndPriceAndAPurchaseEndsUnpaid() {
        // Only this test initialises PurchasesManager, and it does so before the screen opens; the
        // registerCallbacks call below goes through the same getInstance.
        PurchasesManager.init(app, true, app.subscriptionExternalLink)
        // Collects the SKU of each failed purchase; the wait below expects exactly one entry.
        val failed = mutableListOf<String?>()
        // The paid issue's menu offers Buy and Summary; Buy opens the purchase screen.
        val screen = purchaseScreen { catalog ->
            AppHost.tap(cellView(catalog, R.id.ctl_newsstand_issue_overflow)!!)
            // ShadowPopupMenu gives the popup that the overflow tap has just shown.
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            // Hidden items are filtered out, so the check sees only what the signed-out user is
            // offered.
            val items = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }
            assertEquals(listOf("Buy", "Summary"), items.map { it.title.toString() })
            // After the assertion above, items.first() is Buy; performing it must start the
            // activity that purchaseScreen then reads.
            menu.performIdentifierAction(items.first().itemId, 0)
        }
        // Every callback except onItemPurchaseFailed ignores its event, so a success, cancel or
        // already-owned report leaves failed empty and the wait below times out.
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
        // Registered after the screen is open and before the tap on the price, the only step
        // expected to report a purchase result.
        PurchasesManager.getInstance().registerCallbacks(callbacks)
        val price = screen.findViewById<Button>(R.id.issue_state_btn)
        // Both the price text and the cover drawable arrive after launch, so the test waits until
        // both are present.
        assertTrue(AppHost.runUntil { price.text == "1,50 €" && screen.findViewById<ImageView>(R.id.panning_view).drawable != null })
        // The action bar title must equal the label the catalog gives the same issue through
        // CatalogViewModel.formatter.
        assertEquals(CatalogDataManager.getInstance().getIssueById(app, issueId)!!.getLabel(CatalogViewModel.formatter), screen.supportActionBar?.title)

        AppHost.tap(price)
        // The failure must name exactly one SKU; a second report would make the list unequal and
        // keep the wait from succeeding.
        assertTrue(AppHost.runUntil { failed == listOf("iltirreno_li_3") })
        // A failed purchase must start no further activity.
        assertNull(AppHost.nextActivity(app, 2))
        // The failed purchase must not start a download either.
        assertEquals(IIssueLocalState.State.NOT_DOWNLOADED, IssueDataManager.getInstance().getIssueLocalState(issueId)?.state)
        // Unregistered at the end so the callbacks do not outlive this test; this line is skipped
        // if any assertion above fails.
        PurchasesManager.getInstance().unregisterCallbacks(callbacks)
    }

    @Test
    fun withInAppPurchaseOffTheSubscriptionButtonOpensTheExternalLink() {
        // A tap on the paid issue's cover opens the same screen.
        val screen = purchaseScreen { AppHost.tap(cellView(it, R.id.ctl_newsstand_issue_cover)!!) }
        // The Subscribe button appears only after launch, so the test waits for it before tapping.
        assertTrue(AppHost.runUntil { AppHost.findByText(screen.window.decorView, "Subscribe") != null })
        AppHost.tap(AppHost.findByText(screen.window.decorView, "Subscribe")!!)
        // The tap must start an activity whose data is the external subscription page.
        assertEquals("https://paywall.crm.example/newspaper", AppHost.nextActivity(app)!!.dataString)
    }

    @Test
    fun signedInWithTheIssuePaidThePurchaseScreenDownloadsItAndClosesItsWaitDialog() {
        // The user is marked paid before sign-in, and the set is cleared again only after the
        // download checks.
        EntitlementsService.paidUsers += "stub|reader-1"
        // Here open signs in and asks the catalog to purchase the issue directly, without a cell
        // tap; purchaseScreen's intent checks still apply.
        val screen = purchaseScreen { AppHost.signIn(it); it.actionIssuePurchase(issueId) }
        val button = screen.findViewById<Button>(R.id.issue_state_btn)
        // The download gets a longer bound of 30 for the wait.
        assertTrue(AppHost.runUntil(30) { IssueDataManager.getInstance().getIssueLocalState(issueId)?.state == IIssueLocalState.State.DOWNLOADED })
        assertTrue(button.isShown && button.text == screen.getString(R.string.vpm_catalog_issue_menu_downloading))
        // Any wait dialog opened during the download must be closed: none of the dialogs
        // Robolectric recorded as shown may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        EntitlementsService.paidUsers.clear()
        // The issue is deleted, and the test waits until it is NOT_DOWNLOADED again, so later
        // tests find it in the state they expect.
        IssueDataManager.getInstance().deleteIssue(app, issueId)
        assertTrue(AppHost.runUntil { IssueDataManager.getInstance().getIssueLocalState(issueId)?.state == IIssueLocalState.State.NOT_DOWNLOADED })
    }
}
