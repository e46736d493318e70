/*
 * Shows the purchase screen for one issue and hands off to the reader once that issue becomes
 * readable. Launch extras give the view model the issue id and an auth flag. onCreate registers
 * for login broadcasts, issue local state changes and, when in-app purchase is enabled, purchase
 * callbacks; onDestroy removes each of these. An item already owned starts a restore, a successful
 * purchase starts a download, and a login refetches the catalog and reloads the purchase fragment.
 * A foreground state change that reports this issue as readable opens the reader and finishes this
 * activity.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.billing.IPurchaseManagerCallbacks
import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.fragments.PurchaseLimboFragment
import com.pelmefen.abiviewersdk.databinding.VdkActivityPurchaseLimboBinding
import com.pelmefen.abiviewersdk.entitlements.models.Claim
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.login.enums.LoginResult
import com.pelmefen.abiviewersdk.login.enums.LogoutResult
import com.pelmefen.abiviewersdk.login.receiver.LoginReceiver
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.PurchaseLimboViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.utils.network.NetworkUtils
import java.util.ArrayList

class PurchaseLimboActivity :
    BaseActivity<PurchaseLimboViewModel, VdkActivityPurchaseLimboBinding>(),
    OnIssueLocalStateChangeListener,
    IPurchaseManagerCallbacks {

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"
        const val EXTRA_ISSUE_AUTH = "issue_auth"

        fun launchActivity(context: Context, issueId: String?, issueAuth: Boolean) {
            val intent =
                Intent(context, PurchaseLimboActivity::class.java).apply {
                    putExtra(EXTRA_ISSUE_ID, issueId)
                    putExtra(EXTRA_ISSUE_AUTH, issueAuth)
                }
            context.startActivity(intent)
        }
    }

    /**
     * A max-devices result only shows the alert. Any other login result, including null, refetches
     * the catalog and rebuilds the options menu so the login item follows the new login state. A
     * logout only rebuilds the menu.
     */
    private var mLoginReceiver: LoginReceiver =
        object : LoginReceiver() {
            override fun onLoginResult(result: LoginResult?) {
                if (result == LoginResult.MAX_DEVICES_REACHED) {
                    showAlertMaxDevicesReached(this@PurchaseLimboActivity)
                } else {
                    startFetchCatalog()
                    invalidateOptionsMenu()
                }
            }

            override fun onLogoutResult(result: LogoutResult?) {
                invalidateOptionsMenu()
            }
        }

    override val viewModel: PurchaseLimboViewModel by viewModels()

    override fun bindingInflater(inflater: LayoutInflater) =
        VdkActivityPurchaseLimboBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLoginReceiver.registerReceiver(this)

        // A missing id leaves issueId null, and onStateChange then never matches it because it
        // requires a non-null id.
        viewModel.issueId = intent?.extras?.getString(EXTRA_ISSUE_ID, null)
        // getBoolean already defaults to false for a missing key; the elvis covers a missing
        // extras bundle.
        viewModel.issueAuth = intent?.extras?.getBoolean(EXTRA_ISSUE_AUTH) ?: false

        // Applies the same zoom transition that onBackPressed uses on exit.
        setActivityTransition()
        setupActionBar()

        // Listen to state changes
        IssueDataManager.getInstance().registerForIssueLocalStateChange(this)
        // The same isInAppPurchaseEnable check guards the matching unregister in onDestroy.
        if (PurchasesManager.getInstance().isInAppPurchaseEnable) {
            PurchasesManager.getInstance().registerCallbacks(this)
        }

        // Purchase fragment
        val fragmentPurchase: PurchaseLimboFragment? = getCurrentFragment(R.id.fragment_purchase)
        // Runs after the view model has its issue id and auth flag.
        fragmentPurchase?.loadIssue()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Mirrors every registration made in onCreate and runs before super.onDestroy.
        IssueDataManager.getInstance().unregisterForIssueLocalStateChange(this)
        if (PurchasesManager.getInstance().isInAppPurchaseEnable) {
            PurchasesManager.getInstance().unregisterCallbacks(this)
        }
        mLoginReceiver.unregisterReceiver(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super.onBackPressed so the zoom animation applies to the closing
        // transition.
        setActivityTransition()
    }

    private fun setupActionBar() {
        // Translucent navigation together with a transparent action bar background lets the
        // content draw behind both bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    internal fun showAlertMaxDevicesReached(context: Context?) {
        // A null context is ignored and no alert is shown.
        if (context != null) {
            LoginManager.showAlertMaxDevicesReached(context)
        }
    }

    private fun onClickLoginButton() {
        ActivityLauncher.getInstance().launchLoginActivity(this@PurchaseLimboActivity)
    }

    /**
     * Ignored unless the activity is in the foreground. For example, with issueId "A" in the view
     * model, a readable state for "B" is skipped and so is a non-readable state for "A". A
     * readable state for "A" opens the reader with the issue label.
     */
    override fun onStateChange(issueLocalState: IIssueLocalState?) {
        if (this.isForeground) {
            val isCurrentIssueState: Boolean =
                issueLocalState != null &&
                    issueLocalState.issueId != null &&
                    issueLocalState.issueId == viewModel.issueId
            // Comparing with true also covers a null state, since the safe call then yields null.
            if (isCurrentIssueState && issueLocalState?.isReadable == true) {
                ActivityLauncher.getInstance()
                    .launchReaderActivity(
                        this,
                        viewModel.issueId,
                        viewModel.getIssueLabel(this)
                    )
                // Finishing removes this screen from the back stack, so backing out of the reader
                // does not return here.
                finish()
            }
        }
    }

    private fun setActivityTransition() {
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    override fun onItemAlreadyOwned(alreadyOwnedSku: String?, type: Purchases.ItemType) {
        // An item already owned is treated as a restore rather than a new purchase.
        viewModel.restorePurchases(this)
    }

    /**
     * Per-item download events are not used; only onStateChange reacts to issue state.
     */
    override fun onRasterDownloaded(issueId: String?) {}

    override fun onPageDownloaded(issueId: String?, page: IPage?) {}

    override fun onStoryDownloaded(issueId: String?, story: IStory?) {}

    override fun onExtraDownloaded(issueId: String?, extra: IExtraContent?) {}

    override fun onItemPurchasedSuccess(
        purchasedSku: String,
        type: Purchases.ItemType,
        verifiedClaim: Claim?
    ) {
        // The completion lambda is empty; the reader is opened from onStateChange, not here.
        viewModel.downloadIssue(this) {}
    }

    override fun onRestoreTransactionsFails() {
        // A restore failure is only reported with a long toast.
        Toast.makeText(this, getString(R.string.abi_purchase_fail), Toast.LENGTH_LONG).show()
    }

    override fun onDownloadProgressChange(issueLocalState: IIssueLocalState?) {}

    override fun onItemPurchasedSuccessAndReceiptVerificationFail(
        purchasedSku: String?,
        itemType: Purchases.ItemType?,
        notVerifiedClaim: Claim?
    ) {}

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The receiver's invalidateOptionsMenu calls re-run this method, so the login item's
        // visibility tracks each login or logout.
        menuInflater.inflate(R.menu.ctl_purchase_fragment_action_menu, menu)
        menu.findItem(R.id.purchase_fragment_login).apply {
            // The login item is hidden while a user is logged in.
            if (LoginManager.getInstance().isUserLoggedIn(this@PurchaseLimboActivity)) {
                isVisible = false
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.purchase_fragment_login -> {
                onClickLoginButton()
                // Launches login but still returns the superclass result rather than true.
                super.onOptionsItemSelected(item)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun startFetchCatalog() {
        // When checkConnection reports no connection, nothing is fetched; the dialog listener
        // passed here does nothing on click.
        if (!NetworkUtils.checkConnection(this, listener = DialogInterface.OnClickListener { _, _ -> })) {
            return
        }

        // The fragment is looked up again inside the callback, so the one present when the fetch
        // completes is reloaded.
        viewModel.fetchCatalog(this) {
            val fragmentPurchase: PurchaseLimboFragment? =
                getCurrentFragment(R.id.fragment_purchase)
            fragmentPurchase?.loadIssue()
        }
    }

    /**
     * Price changes, failures, cancellations and restore completion need no handling on this
     * screen.
     */
    override fun onItemsPriceChanged(changedPriceSkus: ArrayList<String>?) {}

    override fun onItemPurchaseFailed(failedSku: String?, type: Purchases.ItemType) {}

    override fun onItemPurchaseCanceled(canceledSku: String?, type: Purchases.ItemType) {}

    override fun onRestoreTransactionComplete(
        restored: List<String>?,
        restoreFailed: List<String>?
    ) {}
}
