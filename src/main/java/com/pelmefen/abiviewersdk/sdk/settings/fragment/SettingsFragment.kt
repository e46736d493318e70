/*
 * Shows the settings list and carries out the action behind each tapped row. Rows are built by the
 * activity-scoped SettingsViewModel in createItems. On a tap, the fragment hands the row to
 * onClickItem and passes itself as the ItemClickHandler whose action methods run the result. A
 * LoginReceiver, registered only while the view exists, rebuilds the list after a successful login
 * or logout. Navigation rows instantiate their destination class by reflection and ask the host
 * BaseActivity to show it in settings_frame_layout, with the settings web view class routed
 * through actionWebView.
 */
package com.pelmefen.abiviewersdk.sdk.settings.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.databinding.VdkFragmentSettingsBinding
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.login.enums.LoginResult
import com.pelmefen.abiviewersdk.login.enums.LogoutResult
import com.pelmefen.abiviewersdk.login.receiver.LoginReceiver
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.Utils
import com.pelmefen.abiviewersdk.sdk.config.NavigationType
import com.pelmefen.abiviewersdk.sdk.config.UIConfigItem
import com.pelmefen.abiviewersdk.sdk.settings.activity.SubscriptionsActivity
import com.pelmefen.abiviewersdk.sdk.settings.adapter.SettingsAdapter
import com.pelmefen.abiviewersdk.sdk.settings.viewModels.SettingsViewModel
import com.pelmefen.abiviewersdk.sdk.settings.viewModels.SettingsViewModel.ItemClickHandler
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.pelmefen.abiviewersdk.ui.BaseWebViewFragment
import com.pelmefen.abiviewersdk.utils.activity.ActivityUtils
import com.pelmefen.abiviewersdk.utils.widget.recyclerView.RecyclerViewSimpleDividerDecoration

import timber.log.Timber

class SettingsFragment : BaseFragment<VdkFragmentSettingsBinding>(), OnItemClickListener, ItemClickHandler {
    /**
     * Scoped to the host activity, so the same view model instance outlives a recreated fragment
     * view.
     */
    private val viewModel: SettingsViewModel by activityViewModels()

    private var mLoginReceiver: LoginReceiver = object : LoginReceiver() {
        override fun onLoginResult(result: LoginResult?) {
            when (result) {
                LoginResult.OK,
                LoginResult.OK_UPDATE_CLAIMS_STATUS_FAIL -> onRefreshSettings()
                // requireContext is used because the alert needs a live Context; the receiver is
                // only registered while the view exists.
                LoginResult.MAX_DEVICES_REACHED -> LoginManager.showAlertMaxDevicesReached(requireContext())
                else -> {}
            }
        }

        override fun onLogoutResult(result: LogoutResult?) {
            when (result) {
                LogoutResult.OK,
                LogoutResult.OK_INCONSISTENT_CLAIM_STATUSES -> onRefreshSettings()
                else -> {}
            }
        }
    }

    private val adapter: SettingsAdapter by lazy {
        SettingsAdapter(onItemClickListener = this)
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        attachToRoot: Boolean,
    ): VdkFragmentSettingsBinding {
        // Always inflates with attachToRoot false, whatever the caller passes, and leaves
        // attaching the view to the fragment machinery.
        return VdkFragmentSettingsBinding.inflate(inflater, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paired with the unregister in onDestroyView, so a recreated view registers it once again.
        mLoginReceiver.registerReceiver(requireContext())

        // Each onViewCreated gets a fresh RecyclerView, so the divider decoration is added once
        // per view and not stacked.
        context?.let {
            binding.recyclerviewSettings.apply {
                addItemDecoration(RecyclerViewSimpleDividerDecoration(it))
                layoutManager = LinearLayoutManager(it)
            }
        }
        binding.recyclerviewSettings.adapter = adapter

        activity?.let {
            adapter.setItemList(viewModel.createItems(it))
        }
        // Runs even when no activity is attached, in which case the adapter just redraws its
        // previous list.
        adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        // Sets the title on every resume, not only on first creation, so it is restored whenever
        // this fragment comes back to the foreground.
        setupActionBar()
        super.onResume()
    }

    override fun onDestroyView() {
        mLoginReceiver.unregisterReceiver(requireContext())
        super.onDestroyView()
    }

    private fun setupActionBar() {
        actionBar?.title = resources.getString(R.string.vpm_settings_settings_title)
    }

    //------------------------------------------------------------------- Adapter implementation

    override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
        // The row is looked up before the activity check, so the position must be valid for the
        // adapter's current list.
        val item = adapter.getItem(position)
        activity?.let {
            viewModel.onClickItem(it, item, this)
        }
    }

    /**
     * Public so the login receiver can call it; it rebuilds every row from the view model rather
     * than patching single rows.
     */
    fun onRefreshSettings() {
        Timber.d("refreshing settings items")
        activity?.let {
            adapter.setItemList(viewModel.createItems(it))
        }
        adapter.notifyDataSetChanged()
    }

    //------------------------------------------------------------------------------- ItemHandler

    override fun actionLogin() {
        activity?.let {
            ActivityLauncher.getInstance().launchLoginActivity(it)
        }
    }

    override fun actionLogout() {
        activity?.let {
            LoginManager.getInstance().logout(it)
        }
    }

    override fun actionSignUp() {
    }

    override fun actionRestorePurchases() {
        activity?.let {
            viewModel.restorePurchases(it)
        }
    }

    override fun actionContactUs(link: String) {
        context?.let {
            Utils.actionContactUs(it, link)
        }
    }

    override fun actionRateApp() {
        // The package name is null when no activity is attached, and it is passed on as it is.
        val packageName = activity?.applicationContext?.packageName
        context?.let {
            ActivityUtils.actionStoreLink(it, packageName, 0)
        }
    }

    override fun actionTestCatalog() {
        // Flips the current test catalog flag, e.g. enabled becomes disabled. The list is not
        // rebuilt here.
        CatalogDataManager.getInstance().setTestCatalogModeEnabled(!CatalogDataManager.getInstance().isTestCatalogModeEnabled)
    }

    override fun actionResetAppData() {
        context?.let {
            ActivityUtils.startAppDetailsSettingsActivity(it)
        }
    }

    override fun actionSubscriptions(clickedItem: UIConfigItem) {
        context?.let {
            startActivity(Intent(it, SubscriptionsActivity::class.java))
        }
    }

    override fun actionPushFragment(clickedItem: UIConfigItem) {
        val className = clickedItem.destinationClass
        // True only for NAVIGATION_TYPE_PUSH; any other navigation type passes false as
        // launchFragment's last argument.
        val pushBackStack = clickedItem.navigationType == NavigationType.NAVIGATION_TYPE_PUSH

        // Compared by class identity, so only SettingsWebViewFragment itself takes the web view
        // path, and a subclass does not.
        if (className == SETTINGS_WEB_VIEW_CLASS) {
            actionWebView(className, pushBackStack)
        } else {
            try {
                // A null destination, or a class that is not a Fragment, yields null here, and
                // that null is still passed to launchFragment.
                val fragment= className?.newInstance() as? Fragment?
                (activity as? BaseActivity<*, *>)?.launchFragment(
                    R.id.settings_frame_layout,
                    fragment,
                    fragment?.javaClass?.name,
                    pushBackStack)
            } catch (e: InstantiationException) {
                // On a reflection failure the stack trace is printed and no fragment is launched.
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    private fun actionWebView(newFragmentClass: Class<*>?, pushBackStack: Boolean) {
        try {
            // A null class falls back to BaseWebViewFragment. Unlike actionPushFragment, this uses
            // a hard cast, so the class must be a Fragment.
            val fragment = (newFragmentClass
                ?: DEFAULT_WEB_VIEW_CLASS).newInstance() as Fragment
            (activity as? BaseActivity<*, *>)?.launchFragment(
                R.id.settings_frame_layout,
                fragment,
                fragment.javaClass.name,
                pushBackStack)
        } catch (e: InstantiationException) {
            // These two failures only print the trace and launch nothing, unlike
            // ClassNotFoundException below.
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            // Fall back to the default web view fragment
            val fragment = BaseWebViewFragment.newInstance()
            (activity as? BaseActivity<*, *>)?.launchFragment(
                R.id.settings_frame_layout,
                fragment,
                fragment.javaClass.name,
                pushBackStack)
        }
    }

    companion object {
        /**
         * Used only for the identity check in actionPushFragment.
         */
        private val SETTINGS_WEB_VIEW_CLASS : Class<*>  = SettingsWebViewFragment::class.java

        private val DEFAULT_WEB_VIEW_CLASS  : Class<*>  = BaseWebViewFragment::class.java

        /**
         * Takes no arguments, because all state comes from the shared view model and the login
         * receiver.
         */
        fun newInstance() = SettingsFragment()
    }
}
