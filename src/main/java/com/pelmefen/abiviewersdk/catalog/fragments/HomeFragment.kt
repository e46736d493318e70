package com.pelmefen.abiviewersdk.catalog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.TimedRefreshCatalog
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager
import com.pelmefen.abiviewersdk.catalog.listeners.OnTestCatalogActivationListener
import com.pelmefen.abiviewersdk.databinding.CtlFragmentHomeBinding
import com.pelmefen.abiviewersdk.sdk.adv.AdvUtils
import com.pelmefen.abiviewersdk.sdk.catalog.activity.CatalogActivity
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.sdk.config.UIConfigurationManager
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.pelmefen.abiviewersdk.ui.adapter.AbiFragmentPagerAdapter
import com.pelmefen.abiviewersdk.utils.string.StringUtils
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Catalog Home fragment.
 *
 * This fragment hosts the catalog panels as tabs of a ViewPager. When the test catalog mode is enabled,
 * a single "All Issues" tab is shown instead.
 *
 */
class HomeFragment : BaseFragment<CtlFragmentHomeBinding>(), OnTestCatalogActivationListener {

    // ************************************************ MAIN VARIABLES ******************************************************* //

    /**
     * Google Ad Manager's AdvView.
     *
     */
    private var mCatalogAdView: AdManagerAdView? = null

    /**
     * The Tab Layout Mediator linking the TabLayout to the ViewPager.
     *
     */
    private var mTabLayoutMediator: TabLayoutMediator? = null

    // ************************************************* VIEW MODELS ****************************************************** //

    /**
     * The view model set for this fragment.
     *
     */
    private val viewModel: CatalogViewModel by activityViewModels()

    // ************************************************* OVERRIDDEN METHODS ****************************************************** //

    override fun onCreate(savedInstanceState: Bundle?) {
        // setHasOptionsMenu(true) is required for onCreateOptionsMenu and onOptionsItemSelected to
        // be called.
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Registered in onCreate and removed in onDestroy, so the listener lives as long as the
        // fragment instance.
        CatalogDataManager.getInstance().addOnTestCatalogActivationListener(this)

        // Both ids get the same value here, so the first onResume finds no change and does not
        // rebuild the pager.
        if (MagazineDataManager.getInstance().isInit(requireContext())) {
            val magazineId: String = MagazineDataManager.getInstance().getMagazineId(requireContext())
            viewModel.setCurrentMagazineId(magazineId)
            viewModel.oldMagazineId = magazineId
        }
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): CtlFragmentHomeBinding {
        // The attachToRoot argument is ignored and false is always passed, because the fragment's
        // container attaches the returned view itself.
        return CtlFragmentHomeBinding.inflate(inflater, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupAdvContainer()

        // Inputting the fragments to the ViewPager.
        viewPagerAdapter = onCreateFragmentPagerAdapter(childFragmentManager)
        if (null != viewPagerAdapter) {
            binding.ctlNewsstandMagazineViewPager.adapter = viewPagerAdapter
            setupTabLayout()
        }

        /* Requesting the catalog Adv. */
        if (AdvUtils.advEnabled(requireActivity())) {
            // The ad view exists only when ads are enabled. Otherwise it stays null, which is why
            // resume, pause and destroy each check it first. The ad view of an earlier view is
            // destroyed before it is replaced.
            mCatalogAdView?.destroy()
            mCatalogAdView = AdManagerAdView(requireContext())
            AdvUtils.requestStandardAdv(requireActivity(), binding.ctlNewsstandContainerAdview, mCatalogAdView!!)
        }
    }

    override fun setupObservers() {
        super.setupObservers()

        // A result is shown only when getContentIfNotHandled returns content. States other than
        // SUCCESS and FAIL show nothing.
        viewModel.fetchCatalogResultLiveData.observe(viewLifecycleOwner, Observer { result ->
            result?.getContentIfNotHandled()?.let { state ->
                when (state) {
                    ICatalogDataManager.FetchCatalogResultState.SUCCESS -> {
                        val snackbar: Snackbar = Snackbar.make(binding.root, getString(R.string.vpm_catalog_catalog_reload_message_success), Snackbar.LENGTH_SHORT)
                        val snackBarView: View = snackbar.getView()
                        snackBarView.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.holo_green_dark))
                        snackbar.show()
                    }
                    ICatalogDataManager.FetchCatalogResultState.FAIL -> {
                        val snackbar: Snackbar = Snackbar.make(binding.root, getString(R.string.vpm_catalog_catalog_reload_message_fail), Snackbar.LENGTH_SHORT)
                        val snackBarView: View = snackbar.getView()
                        snackBarView.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark))
                        snackbar.show()
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Init and config the TabLayoutMediator object to Attach all its behaviors to the
     * layout tabs.
     *
     */
    private fun setupTabLayout() {
        // Attaching the TabLayoutMediator.
        if (null != mTabLayoutMediator && mTabLayoutMediator!!.isAttached) {
            // The previous mediator is detached before a new one is created, so two mediators
            // never drive the same TabLayout and ViewPager.
            mTabLayoutMediator!!.detach()
        }

        // Tab titles are read from viewPagerAdapter while the mediator is attaching.
        mTabLayoutMediator = TabLayoutMediator(
            binding.ctlNewsstandMagazineTabs,
            binding.ctlNewsstandMagazineViewPager) { tab, position -> tab.text = viewPagerAdapter?.getPageTitle(position) }.apply { attach() }
    }

    /**
     * Jobs related to the catalog adversing container.
     *
     */
    private fun setupAdvContainer() {
        /* Initial catalog Ad Visibility config. */
        binding.ctlNewsstandContainerAdview.visibility = if (AdvUtils.advEnabled(requireActivity())) View.VISIBLE else View.GONE
    }

    /**
     * The catalog is fetched on every resume, and the refresh timestamp is saved right after the
     * fetch is requested.
     */
    override fun onResume() {
        super.onResume()

        /* Refresh the catalog. */
        onReloadCatalog()

        /* Saving the last catalog refresh timestamp every time this fragment resumes. */
        TimedRefreshCatalog.saveLastCatalogRefreshTimestamp(requireActivity())

        if (null != mCatalogAdView) {
            mCatalogAdView!!.resume()
        }

        // Checking if the magazine data manager is initialized.
        if (MagazineDataManager.getInstance().isInit(requireContext())) {
            val magazineId: String = MagazineDataManager.getInstance().getMagazineId(requireContext())
            viewModel.setCurrentMagazineId(magazineId)

            // Handling the cases where the current magazine Id is different
            // from the previous one we were registered.
            if (StringUtils.isValidString(viewModel.oldMagazineId, 1) && !viewModel.oldMagazineId.equals(magazineId, ignoreCase = true)) {
                // The pager is rebuilt only when a previous id was recorded (at least one
                // character) and it differs from the current one, ignoring case. The adapter is
                // cleared before the new one is set, so the old pages are dropped rather than
                // reused. The new adapter is kept, as the tab titles are read from it.
                binding.ctlNewsstandMagazineViewPager.invalidate()
                binding.ctlNewsstandMagazineViewPager.adapter = null
                viewPagerAdapter = onCreateFragmentPagerAdapter(childFragmentManager)
                binding.ctlNewsstandMagazineViewPager.adapter = viewPagerAdapter
                setupTabLayout()

                // Recording the new id stops later resumes from rebuilding the pager again for the
                // same magazine.
                viewModel.oldMagazineId = magazineId
            }
        }
    }

    override fun onPause() {
        if (null != mCatalogAdView) {
            // The ad is paused before super.onPause.
            mCatalogAdView!!.pause()
        }

        super.onPause()
    }

    override fun onDestroy() {
        CatalogDataManager.getInstance().removeOnTestCatalogActivationListener(this)

        if (null != mCatalogAdView) {
            // The ad view is destroyed before super.onDestroy.
            mCatalogAdView!!.destroy()
        }

        super.onDestroy()
    }

    // ************************************************* OPTIONS MENU ****************************************************** //
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.ctl_catalog_fragment_action_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.catalog_fragment_reload) {
            // The reload item still falls through to super, and its result is returned.
            onReloadCatalog()
        }

        return super.onOptionsItemSelected(item)
    }

    // ************************************************* ABSTRACT/OVERRIDEN METHOD IMPLEMENTATIONS ****************************************************** //
    override fun onEnabled() {
        // onEnabled and onDisabled do the same work because the adapter factory reads the test
        // catalog flag itself.
        viewPagerAdapter = onCreateFragmentPagerAdapter(childFragmentManager)
        if (null != viewPagerAdapter) {
            binding.ctlNewsstandMagazineViewPager.adapter = viewPagerAdapter
            setupTabLayout()
        }
    }

    override fun onDisabled() {
        viewPagerAdapter = onCreateFragmentPagerAdapter(childFragmentManager)
        if (null != viewPagerAdapter) {
            binding.ctlNewsstandMagazineViewPager.adapter = viewPagerAdapter
            setupTabLayout()
        }
    }

    /**
     * Method called when in need of a ViewPager adapter holding the catalog fragments.
     *
     * @return ViewPager's Adapter.
     */
    private fun onCreateFragmentPagerAdapter(childFragmentManager: FragmentManager): AbiFragmentPagerAdapter<*> {
        // In test catalog mode there is exactly one tab. Otherwise a null panels config gives an
        // empty adapter. Panels for which no fragment is created are skipped, but the index passed
        // is still the panel's position in the config. A missing label gives an empty tab title.
        val fragmentPagerAdapter: AbiFragmentPagerAdapter<Fragment> = AbiFragmentPagerAdapter<Fragment>(childFragmentManager, lifecycle)

        // Reviewing if the test catalog mode is enabled. If so, we just need to add one fragment to the list. Otherwise, we should
        // get the UI configuration to setup the fragments list.
        if (CatalogDataManager.getInstance().isTestCatalogModeEnabled) {
            fragmentPagerAdapter.addFragment(NewsstandIssueMainFragment.newInstance(), getString(R.string.vpm_catalog_tab_all_issues_title))
        } else {
            UIConfigurationManager.getInstance().catalogPanelsConfig?.let { activityConfig ->
                activityConfig.panels?.forEachIndexed { index, catalogPanel ->
                    CatalogActivity.createFragmentFromCatalogPanelPojo(catalogPanel, index)?.let { newFragment ->
                        fragmentPagerAdapter.addFragment(newFragment, catalogPanel.labelRes?.let { getString(it) } ?: "")
                    }
                }
            }
        }

        return fragmentPagerAdapter
    }

    // ************************************************ HANDLERS ********************************************************************** //
    /**
     * Method called when in need to exec the reload jobs.
     *
     */
    private fun onReloadCatalog() {
        // The fetch result arrives through fetchCatalogResultLiveData, which shows the success or
        // failure snackbar.
        viewModel.fetchCatalog(requireContext())
    }

    // *************************************************** VIEW PAGER ADAPTER HANDLING ************************************************************** //
    /** The view pager's adapter for this Fragment  */
    private var viewPagerAdapter: AbiFragmentPagerAdapter<*>? = null

    // ***************************************** COMPANION *********************************************** //
    companion object {
        /**
         * This method behaves as this class factory method.
         *
         * @return This fragment's instance.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
