/*
 * Hosts the settings screen: on creation it shows a SettingsFragment in the settings frame and
 * installs the toolbar as an up-enabled action bar. When in-app purchases are enabled, it also
 * registers itself with the purchases manager for the life of the activity. Web-view fragments
 * pull their data through getData, which the view model serves. Of the purchase callbacks, only a
 * price change does anything: it asks each SubscriptionFragment found through the back stack to
 * rebuild its layout.
 */
package com.pelmefen.abiviewersdk.sdk.settings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.billing.IPurchaseManagerCallbacks
import com.pelmefen.abiviewersdk.billing.Purchases
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.databinding.VdkActivitySettingsBinding
import com.pelmefen.abiviewersdk.entitlements.models.Claim
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.settings.fragment.SettingsFragment
import com.pelmefen.abiviewersdk.sdk.settings.fragment.SubscriptionFragment
import com.pelmefen.abiviewersdk.sdk.settings.viewModels.SettingsViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.ui.BaseWebViewFragment
import timber.log.Timber

class SettingsActivity : BaseActivity<SettingsViewModel, VdkActivitySettingsBinding>(),
    BaseWebViewFragment.DataProvider, IPurchaseManagerCallbacks {
    override val viewModel by viewModels<SettingsViewModel>()

    companion object {
        // Starts the activity with a plain explicit intent that carries no extras.
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadInitialFragment()
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let { setupActionBar(it) }

        // Registration here and removal in onDestroy test the same flag, which keeps them paired
        // as long as that flag does not change while the activity lives.
        if (PurchasesManager.getInstance().isInAppPurchaseEnable)
            PurchasesManager.getInstance().registerCallbacks(this)
    }

    override fun bindingInflater(inflater: LayoutInflater) = VdkActivitySettingsBinding.inflate(inflater)

    /**
     * Shows the max-devices alert only while the activity is in the foreground and a context is
     * given; otherwise the request is dropped without any notice.
     */
    fun showAlertMaxDevicesReached(context: Context?) {
        if (isForeground && context != null) {
            LoginManager.showAlertMaxDevicesReached(context)
        }
    }

    private fun loadInitialFragment() {
        val fragment = SettingsFragment.newInstance()
        // The fragment's class name doubles as its tag.
        launchFragment(R.id.settings_frame_layout, fragment, fragment.javaClass.name, false)
    }

    override fun onDestroy() {
        if (PurchasesManager.getInstance().isInAppPurchaseEnable)
            PurchasesManager.getInstance().unregisterCallbacks(this)
        super.onDestroy()
    }

    private fun setupActionBar(actionBar: ActionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = resources.getString(R.string.vpm_settings_settings_title)
    }

    /**
     * The requesting fragment is not used; every caller gets the view model's data for this
     * activity.
     */
    override fun getData(fragment: BaseWebViewFragment) = viewModel.getData(this)

    override fun onItemsPriceChanged(changedPriceSkus: ArrayList<String>?) {
        Timber.d("onItemPriceChanged")
        val fragmentManager = supportFragmentManager
        // Walks the back-stack entries and looks each one up by its name used as a tag, so a
        // SubscriptionFragment is refreshed only when its entry was named with the same string as
        // its tag.
        for (i in 0 until fragmentManager.backStackEntryCount) {
            val fragment = fragmentManager.getBackStackEntryAt(i)
            val subscriptionFragment = fragmentManager.findFragmentByTag(fragment.name)
            if (subscriptionFragment is SubscriptionFragment) {
                subscriptionFragment.populateLayout()
            }
        }
    }

    /**
     * This callback and the remaining purchase and restore callbacks do nothing on this screen.
     */
    override fun onItemAlreadyOwned(alreadyOwnedSku: String?, type: Purchases.ItemType) {
        return
    }

    override fun onItemPurchaseCanceled(canceledSku: String?, type: Purchases.ItemType) {
        return
    }

    override fun onItemPurchaseFailed(failedSku: String?, type: Purchases.ItemType) {
        return
    }

    override fun onItemPurchasedSuccess(purchasedSku: String, type: Purchases.ItemType, verifiedClaim: Claim?) {
        return
    }

    override fun onItemPurchasedSuccessAndReceiptVerificationFail(purchasedSku: String?, itemType: Purchases.ItemType?, notVerifiedClaim: Claim?) {
        return
    }

    override fun onRestoreTransactionComplete(restored: List<String>?, restoreFailed: List<String>?) {
        return
    }

    override fun onRestoreTransactionsFails() {
        return
    }
}
