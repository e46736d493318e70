/*
 * Runs the catalog screen: a navigation drawer built from the UI configuration, a frame that shows
 * one fragment at a time, and handlers for issue, bookmark and note actions coming from those
 * fragments. onCreate builds the drawer adapter lazily through setupViews and selects the home
 * entry, whose action instantiates a fragment by reflection and swaps it in with launchFragment;
 * modal entries start activities instead. The home position is 1 when the login entry occupies
 * index 0, otherwise 0, and back navigation and login refreshes depend on that offset.
 * Catalog-data and login listeners live from onCreate to onDestroy, the issue-state listener from
 * onResume to onPause, and Play in-app updates are checked on creation and resumed on resume.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.TimedRefreshCatalog
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueFilterGridFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueGridFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueMainFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueSortGridFragment
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.IssueActionsController
import com.pelmefen.abiviewersdk.catalog.listeners.OnCatalogDataSetChangeListener
import com.pelmefen.abiviewersdk.databinding.VdkActivityCatalogBinding
import com.pelmefen.abiviewersdk.databinding.ViewActionBarChoiceBinding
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
import com.pelmefen.abiviewersdk.sdk.AbiDrawerItem
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.Utils
import com.pelmefen.abiviewersdk.sdk.catalog.drawer.CatalogDrawerAdapter
import com.pelmefen.abiviewersdk.sdk.catalog.panels.CatalogPanel
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.sdk.config.ActionType
import com.pelmefen.abiviewersdk.sdk.config.LayoutType
import com.pelmefen.abiviewersdk.sdk.config.NavigationType
import com.pelmefen.abiviewersdk.sdk.config.UIConfigItem
import com.pelmefen.abiviewersdk.sdk.config.UIConfigurationManager
import com.pelmefen.abiviewersdk.sdk.config.UISectionConfig
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.ui.BaseWebViewActivity
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.BookmarkArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.NoteArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.bookmark.fragment.BookmarkArchiveFragment
import com.pelmefen.abiviewersdk.userContent.bookmark.fragment.NoteArchiveFragment
import com.pelmefen.abiviewersdk.userContent.enums.BookmarkType
import com.pelmefen.abiviewersdk.userContent.enums.NoteType
import com.pelmefen.abiviewersdk.userContent.interfaces.IBookmark
import com.pelmefen.abiviewersdk.userContent.interfaces.INote
import com.pelmefen.abiviewersdk.utils.activity.ActivityUtils
import com.pelmefen.abiviewersdk.utils.application.ApplicationUtils
import com.pelmefen.abiviewersdk.utils.string.StringUtils
import com.pelmefen.abiviewersdk.utils.widget.ToastUtils
import com.pelmefen.abiviewersdk.utils.widget.drawer.Drawer
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import timber.log.Timber

/**
 * Implements the listener and data-provider interfaces itself so it can hand itself to the data
 * managers and to the archive fragments as `this`.
 */
class CatalogActivity : BaseActivity<CatalogViewModel,VdkActivityCatalogBinding>(), IssueActionsController,
                        OnIssueLocalStateChangeListener, OnCatalogDataSetChangeListener,
                        BookmarkArchiveFragment.OnBookmarkFragmentDataProvider, NoteArchiveFragment.DataProvider {

    // ATTRIBUTES ===================================================================================
    private lateinit var mDrawerToggle: ActionBarDrawerToggle

    /**
     * Only assigned in setupActionBar, which runs only when the home push entry is selected and
     * the magazine manager reports it is initialised; updateActionBarLabel reads it, so it must
     * not be called before that inflate.
     */
    private lateinit var customActionBarBinding: ViewActionBarChoiceBinding

    /**
     * Built on first access, which is the setAdapter call in setupViews; updateLoginView and
     * selectDrawerItem rely on that having already happened.
     */
    private val mDrawerAdapter: CatalogDrawerAdapter by lazy {
        onCreateDrawerAdapter()
    }

    /**
     * Activity-scoped view model from the androidx viewModels delegate, so it survives
     * configuration changes.
     */
    override val viewModel: CatalogViewModel by viewModels()

    /**
     * Created on first use, in checkAppUpdate during onCreate, and reused by onResume.
     */
    private val appUpdateManager : AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(this)
    }
    // OVERRIDES ====================================================================================
    override fun bindingInflater(inflater: LayoutInflater): VdkActivityCatalogBinding
        = VdkActivityCatalogBinding.inflate(inflater)

    /**
     * Order matters: setupViews must run first because it creates the drawer toggle that
     * onPostCreate syncs, and it selects the home entry before any listener can react.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
        // Setup catalog data listener
        CatalogDataManager.getInstance().addOnDataSetChangeListener(this)
        // Register to login/logout receiver
        mLoginStatusReceiver.registerReceiver(this)
        // Update catalog refresh timestamp
        TimedRefreshCatalog.saveLastCatalogRefreshTimestamp(this)
        //check app updates google play
        checkAppUpdate()
    }

    /**
     * appUpdateInfo is an asynchronous Play Core task; only the success path is handled, so a
     * failed query simply starts no flow.
     */
    private fun checkAppUpdate() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // Starts the blocking full-screen update flow, and only when an update is
                // available and the immediate type is allowed for it.
                appUpdateManager.startUpdateFlow(
                    appUpdateInfo, this, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
                )
            }
        }
    }

    /**
     * Wires the toolbar, the drawer and its toggle, then runs the home entry's action so a
     * fragment is visible right after creation.
     */
    private fun setupViews() {
        // Setup the toolbar as action bar
        setSupportActionBar(binding.toolbar.root)

        // Enable back navigation as up navigation to simulate clicking drawer icon
        actionBar = supportActionBar

        // supportActionBar can be null when no action bar was installed, so the up button is
        // enabled only when one exists.
        if (actionBar != null) {
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
        }

        // The long-press debug hook is installed only in debug builds, as reported by
        // ApplicationUtils.
        if (ApplicationUtils.isDebugMode(this)) {
            binding.toolbar.root.setOnLongClickListener {
                showDebugInfo()
                true
            }
        }

        // Setup drawer
        binding.catalogDrawer.setAdapter(mDrawerAdapter)
        // Clicks are routed here instead of letting each item handle itself, so selection, action
        // and drawer closing happen together.
        binding.catalogDrawer.addOnItemClickListener(object : Drawer.ItemClickListener{

            override fun onItemClick(
                recyclerView: RecyclerView?,
                view: View?,
                itemType: LayoutType,
                position: Int
            ): Boolean {
                // Only standard rows select; section dividers and the login row return false and
                // leave the drawer open, so the click is reported as unhandled.
                if (itemType == LayoutType.ITEM_VIEW_STANDARD_TYPE){
                    selectDrawerItem(position)
                    binding.catalogDrawerLayout.closeDrawer(binding.catalogDrawer)
                    return true
                }
                return false
            }

        })

        // Setup drawer toggle: use a custom ActionBarDrawerToggle that acts as a DrawerListener to
        // safely and still provide the same features the traditional ActionBarDrawerToggle does.
        mDrawerToggle = CatalogDrawerToggle( this, binding.catalogDrawerLayout)

        // Set actionBarToggle as the DrawerListener
        binding.catalogDrawerLayout.addDrawerListener(mDrawerToggle)

        // Initialize catalog action bar selected drawer item
        selectDrawerItem(homeItemPosition)
    }

    /**
     * Inflates a fresh custom title view each time the home entry is selected and installs it as
     * the action bar's custom view.
     */
    private fun setupActionBar() {
        customActionBarBinding = ViewActionBarChoiceBinding.inflate(layoutInflater)
        // Init the actionbar title
        updateActionBarLabel()

        customActionBarBinding.mainContainer.setOnClickListener {
            // In test catalog mode the title is not clickable, so the chooser activity cannot be
            // launched from it.
            if (!CatalogDataManager.getInstance().isTestCatalogModeEnabled) {
                ActivityLauncher.getInstance().launchChooserActivity(this)
            }
        }
        supportActionBar?.customView = customActionBarBinding.root
        supportActionBar?.setDisplayShowCustomEnabled(true)
    }

    /**
     * Shows the magazine id as the title, hiding the label container in test catalog mode or when
     * StringUtils rejects the id with a minimum of 1.
     */
    private fun updateActionBarLabel() {
        val title = MagazineDataManager.getInstance().getMagazineId(this)
        val isTestCatalogModeEnabled = CatalogDataManager.getInstance().isTestCatalogModeEnabled

        if (!isTestCatalogModeEnabled && StringUtils.isValidString(title, 1)) {
            customActionBarBinding.labelContainer.visibility = View.VISIBLE
            customActionBarBinding.actionbarTitle.text = title
        }
        else {
            customActionBarBinding.labelContainer.visibility = View.GONE
        }
    }

    /**
     * Shows the max-devices alert only while the activity is in the foreground and a context is
     * given; otherwise the result is dropped silently.
     */
    internal fun showAlertMaxDevicesReached(context: Context?) {
        if (isForeground) {
            if (context != null) {
                LoginManager.showAlertMaxDevicesReached(context)
            }
        }
    }

    /**
     * Issue state changes are only listened for while resumed, so toasts are not raised for a
     * paused screen.
     */
    override fun onResume() {
        super.onResume()
        IssueDataManager.getInstance().registerForIssueLocalStateChange(this)
        // An immediate update started earlier and interrupted is reported as developer-triggered
        // in progress; restarting the flow brings the blocking update screen back.
        appUpdateManager
            .appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() ==
                    UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // If an in-app update is already running, resume the update.
                    appUpdateManager.startUpdateFlow(
                        appUpdateInfo,
                        this,
                        AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
                    )
                }
            }
    }

    /**
     * Unregisters before super so no state callback reaches the activity once it is pausing.
     */
    override fun onPause() {
        IssueDataManager.getInstance().unregisterForIssueLocalStateChange(this)
        super.onPause()
    }

    /**
     * Mirrors the two registrations done in onCreate so the singleton manager and the receiver no
     * longer hold this activity.
     */
    override fun onDestroy() {
        // Remove catalog data listener
        CatalogDataManager.getInstance().removeOnDataSetChangeListener(this)
        // Unregister to login/logout receiver
        mLoginStatusReceiver.unregisterReceiver(this)
        super.onDestroy()
    }

    /**
     * The toggle's indicator reflects the drawer's open state only after restoration, hence the
     * sync in onPostCreate rather than onCreate.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * The toggle consumes the home/up item to open or close the drawer; other items fall through
     * to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return if (mDrawerToggle.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * With login enabled the home is 1: from entry 3, back selects entry 1; at entry 1 with an
     * empty back stack, finishAffinity closes this and the task's activities below it; otherwise
     * the default back handling pops the stack.
     */
    override fun onBackPressed() {
        // Back navigation goes back to Home tab first
        val homePosition = homeItemPosition
        val selectedPosition = selectedDrawerItemPosition

        if (selectedPosition != homePosition) {
            selectDrawerItem(homePosition)
        }
        else if (supportFragmentManager.backStackEntryCount == 0) {
            // Clear the last Activities in the stack
            finishAffinity()
        }
        else {
            super.onBackPressed()
        }
    }

    // PRIVATE ======================================================================================
    private fun onCreateDrawerAdapter(): CatalogDrawerAdapter {
        // Adapter indexes follow insertion order: the optional login row at 0, then configured
        // items and one divider after each section.
        val drawerItems = mutableListOf<AbiDrawerItem<String>>()
        // A null configuration leaves only the optional login row in the drawer.
        val drawerData: List<UISectionConfig>? = UIConfigurationManager.getInstance().catalogDrawerConfig

        // drawer entries Login [option]
        if (resources.getBoolean(R.bool.sdk_login_enabled)) {
            // The login row has its own custom view and opens login or settings depending on the
            // current login state.
            drawerItems.add(object : AbiDrawerItem<String>() {
                override fun executeAction() { actionLogin() }
                override fun hasCustomView(): Boolean { return true }
            })
        }

        // drawer entries Menu
        var currentPosition: Int = homeItemPosition
        // currentPosition advances only for items, not dividers: with login enabled and sections
        // of two items and one item, it gives 1, 2 and 3, while the adapter indexes are 1, 2 and
        // 4. It is only compared with homeItemPosition, so the first configured item is the home
        // entry.
        drawerData?.let { sections ->
            sections.forEach { section ->
                section.items?.forEach { item ->
                    drawerItems.add(createDrawerItem(item, currentPosition))
                    currentPosition++
                }
                // add item view divider
                drawerItems.add(object : AbiDrawerItem<String>() {
                    override fun executeAction() {}
                    override fun hasCustomView(): Boolean = false
                }.setIsSectionHeader(true))
            }
        }

        return CatalogDrawerAdapter(this, drawerItems)
    }

    /**
     * Binds a configuration item to a drawer row whose action runs both the navigation handling
     * and the type-specific handling, either of which may do nothing.
     */
    private fun createDrawerItem(itemData: UIConfigItem, position: Int): AbiDrawerItem<String> {
        val catalogDrawerItem: AbiDrawerItem<String> = object : AbiDrawerItem<String>() {
            override fun executeAction() {
                // create action for navigation types push/modal
                createActionForNavigationType(itemData, position)
                // create action for types contactUs/tour
                createActionForType(itemData)
            }

            override fun hasCustomView(): Boolean = false
        }

        catalogDrawerItem.label = itemData.getTitle(this)
        // Only push entries stay highlighted, because they replace the content frame; modal
        // entries open another screen.
        catalogDrawerItem.setIsSelectable(itemData.navigationType == NavigationType.NAVIGATION_TYPE_PUSH)

        return catalogDrawerItem
    }

    private fun createActionForNavigationType(
        itemData: UIConfigItem,
        position: Int
    ) {
        itemData.navigationType?.let { navigationType: NavigationType ->
            when (navigationType) {
                NavigationType.NAVIGATION_TYPE_PUSH -> {
                    // instantiateFragment returns null on any reflection failure, and
                    // launchFragment ignores a null fragment, leaving the current content in
                    // place.
                    val fragment: Fragment? = instantiateFragment(itemData.destinationClass)
                    launchFragment(R.id.catalog_frame_layout, fragment)

                    // The home entry shows the magazine title view once the magazine data is
                    // initialised; otherwise it shows the newsstand logo with no title.
                    if (homeItemPosition == position) {
                        if (MagazineDataManager.getInstance().isInit(this)) {
                            setupActionBar()
                            supportActionBar?.title = null
                            supportActionBar?.setIcon(null)
                        }
                        else {
                            supportActionBar?.title = null
                            supportActionBar?.setIcon(R.drawable.logo_newsstand_top)
                        }
                    } else {
                        // Every other push entry uses its configured title and drops the icon and
                        // the custom magazine title view that the home entry may have set.
                        supportActionBar?.title = itemData.getTitle(this)
                        supportActionBar?.setIcon(null)
                        supportActionBar?.setDisplayShowCustomEnabled(false)
                    }
                }
                // Modal entries start their destination activity with an empty intent and do not
                // change the fragment frame.
                NavigationType.NAVIGATION_TYPE_MODAL -> launchActivityFromDrawer(itemData)
            }
        }
    }

    /**
     * Contact-us and tour actions need a link from the additional attributes that passes the
     * StringUtils check with a minimum of 1; other types do nothing.
     */
    private fun createActionForType(itemData: UIConfigItem?) {
        itemData?.let {
            it.type?.let { type: ActionType ->
                when (type) {
                    ActionType.TYPE_CONTACT_US -> {
                        if (itemData.additionalAttributes != null && StringUtils.isValidString(itemData.additionalAttributes?.getLink(this), 1)) {
                            itemData.additionalAttributes?.getLink(this)?.let {
                                Utils.actionContactUs(this, it)
                            }
                        }
                    }
                    ActionType.TYPE_TOUR -> {
                        if (itemData.additionalAttributes != null &&
                            StringUtils.isValidString(itemData.additionalAttributes?.getLink(this), 1)) {
                            // The tour opens the base web view screen, passing the drawer tour
                            // label and the configured link through the webview_title and
                            // webview_url extras.
                            val webViewIntent = Intent(this, BaseWebViewActivity::class.java)
                            webViewIntent.putExtra("webview_title", resources.getString(R.string.ctl_drawer_tour))
                            webViewIntent.putExtra("webview_url", itemData.additionalAttributes?.getLink(this))
                            startActivity(webViewIntent)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Starts the configured destination class directly; the item's null-safety is not checked
     * here.
     */
    private fun launchActivityFromDrawer(itemData: UIConfigItem) {
        val intent = Intent(this, itemData.destinationClass)
        startActivity(intent)
    }

    /**
     * The same login row leads to login when signed out and to settings when signed in.
     */
    private fun actionLogin() {
        if (!LoginManager.getInstance().isUserLoggedIn(this)) {
            ActivityLauncher.getInstance().launchLoginActivity(this)
        } else {
            ActivityLauncher.getInstance().launchSettingsActivity(this)
        }
    }



    /**
     * Refreshes adapter positions 0 and 1, which hold the login row and the home entry when login
     * is enabled.
     */
    private fun updateLoginView() {
        mDrawerAdapter.notifyItemRangeChanged(0, 2)
    }

    /**
     * Created with the activity and registered in onCreate; a max-devices login result shows an
     * alert, and any other login or logout result redraws the login row.
     */
    private var mLoginStatusReceiver: LoginReceiver = object : LoginReceiver() {
        override fun onLoginResult(result: LoginResult?) {
            if (result === LoginResult.MAX_DEVICES_REACHED) {
                showAlertMaxDevicesReached(this@CatalogActivity)
            }
            else {
                updateLoginView()
            }
        }

        override fun onLogoutResult(result: LogoutResult?) {
            updateLoginView()
        }
    }

    /**
     * Read from resources on each access, so it always matches whether onCreateDrawerAdapter added
     * the login row at index 0.
     */
    private val homeItemPosition: Int
        get() {
            return if (resources.getBoolean(R.bool.sdk_login_enabled)) 1 else 0
        }

    /**
     * Selects the target drawer item designated by a specified position.
     *
     * @param position pick the position
     */
    private fun selectDrawerItem(position: Int) {
        // Ignore the repeated selection.
        if (position == binding.catalogDrawer.selectedItem) {
            // Returning here keeps a second tap on the current entry from re-running its action
            // and relaunching the fragment or activity.
            return
        }

        // Prepare the target drawer item
        // Run the item's action advocated by the selected drawer item.
        val drawerItem: AbiDrawerItem<String>? = mDrawerAdapter.getItem(position)
        // A position outside the adapter yields a null item, so no action runs, though the
        // highlight is still moved.
        drawerItem?.executeAction()

        // Update the highlight status of the drawer item.
        binding.catalogDrawer.setItemSelected(position)
    }

    /**
     * Gets the currently selected drawer item position in the drawer.
     *
     * @return the selected drawer item position
     */
    private val selectedDrawerItemPosition: Int
        get() = binding.catalogDrawer.selectedItem

    // PUBLIC =======================================================================================

    /**
     * The drawer toggle bound to the catalog drawer layout.
     */
    private class CatalogDrawerToggle(activity: Activity, drawerLayout: DrawerLayout) :
        ActionBarDrawerToggle(activity, drawerLayout, android.R.string.ok, android.R.string.search_go) {

        /**
         * Called when a drawer has settled in a completely closed state.
         */
        override fun onDrawerClosed(view: View) {
            // Both callbacks only delegate; the open and close accessibility descriptions come
            // from the framework ok and search_go strings given to the constructor.
            super.onDrawerClosed(view)
        }

        /**
         * Called when a drawer has settled in a completely open state.
         */
        override fun onDrawerOpened(drawerView: View) {
            super.onDrawerOpened(drawerView)
        }
    }

    /**
     * Replaces the container content, tagging each fragment with its class name so the same class
     * is never stacked twice in a row.
     */
    public override fun launchFragment(fragmentContainer: Int, fragment: Fragment?) {
        if (fragment != null) {
            val currentFragment = ActivityUtils.getCurrentVisibleFragment(supportFragmentManager)
            // If the visible fragment was tagged with the same class name, nothing is committed,
            // which also keeps the app bar's current expansion.
            if (currentFragment != null && currentFragment.tag == fragment.javaClass.name) {
                return
            }
            supportFragmentManager
                .beginTransaction()
                .replace(fragmentContainer, fragment, fragment.javaClass.name)
                .commit()
            // The app bar is reopened without animation so the new fragment's toolbar area is
            // fully visible.
            binding.appBarLayout.setExpanded(true, false)
        }
    }

    // IssueActionsControl ==========================================================================
    override fun actionIssueRead(issueId: String?) {
        // Looks up the issue label through the view model and opens the reader at no specific
        // page.
        val issueLabel: String? = viewModel.getIssueLabel(this,issueId)
        launchReader(issueId,null,issueLabel)
    }

    override fun actionIssueDownload(issueId: String?) {
        // The wait dialog stays up until the view model's callback; the isFree flag it returns
        // chooses the purchase screen's free or paid path.
        showWaitDialog()
        viewModel.downloadIssue(this,issueId) { isFree ->
            dismissWaitDialog()
            ActivityLauncher.getInstance().
                launchCatalogIssuePurchaseLimboActivity(this,issueId,isFree)
        }
    }

    override fun actionIssuePurchase(issueId: String?) {
        // A direct purchase always opens the purchase screen with isFree false.
        ActivityLauncher.getInstance().launchCatalogIssuePurchaseLimboActivity(this, issueId, false)
    }

    override fun actionIssueDownloadPause(issueId: String?) {
        // Pauses through the issue manager; the resulting state change arrives through
        // onStateChange.
        IssueDataManager.getInstance().downloadIssuePause(this, issueId)
    }

    override fun actionIssueShowPreview(issueId: String?) {
     //not implemented here yet
    }


    /**
     * Deletion waits for confirmation; the positive button deletes the issue and then its user
     * content, and a null issueId deletes nothing.
     */
    override fun actionIssueDelete(issueId: String?) {
        val alertListener = DialogInterface.OnClickListener { _, button ->
            when (button) {
                DialogInterface.BUTTON_POSITIVE -> {
                    issueId?.let { IssueDataManager.getInstance().deleteIssue(this, it) }
                    issueId?.let { UserContentDataManager.getInstance().deleteUserContentsForIssue(it) }
                }
            }
        }

        // The issue label is formatted into the confirmation text through the string resource.
        val issueLabel = viewModel.getIssueLabel(this,issueId)
        val message = getString(R.string.vpm_catalog_issue_alert_delete_text,issueLabel)
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.vpui_yes, alertListener)
                .setNegativeButton(R.string.vpui_no, alertListener)
                .show()
    }

    override fun actionIssueShowSummary(issueId: String?) {
        ActivityLauncher.getInstance().launchCatalogIssueSummaryActivity(this,issueId)
    }





    /**
     * Recomputed by the view model on every read, so the archive fragment always gets the current
     * bookmarks.
     */
    override val bookmarkItemList: List<BookmarkArchiveGridAdapter.IItem> get() {
        return viewModel.getBookmarkItemList(this)
    }

    /**
     * Only page bookmarks open the reader, at the first object id; first() needs a non-empty list,
     * else it throws NoSuchElementException.
     */
    override fun onBookmarkItemClicked(bookmark: IBookmark?) {
        bookmark?.also { bkm ->
            if (bkm.objectListType == BookmarkType.PAGE){
                val issueLabel = viewModel.getIssueLabel(this,bkm.issueId)
                launchReader(bkm.issueId,bkm.objectIdList.first(),issueLabel)
            }
        }
    }

    /**
     * Like the bookmark list, rebuilt by the view model on every read.
     */
    override val noteItemList: List<NoteArchiveGridAdapter.IItem> get() {
        return  viewModel.getNoteItemList(this)
    }

    override fun onNoteContentItemClicked(note: INote?) {
        // A null note passes null issue, object and note ids to the launcher; get(0) needs at
        // least one object id.
        ActivityLauncher.getInstance().launchNoteActivity(
            context = this,
            note?.issueId,
            note?.objectIdList?.get(0),
            note?.id
        )
    }

    /**
     * Thumbnail clicks open the reader at the note's first page, only for page notes.
     */
    override fun onNoteThumbItemClicked(note: INote?) {
        note?.also { inote ->
            if (inote.objectListType == NoteType.PAGE){
                val issueLabel = viewModel.getIssueLabel(this,inote.issueId)
                launchReader(inote.issueId,inote.objectIdList.first(),issueLabel)
            }
        }
    }

    // OnCatalogDataSetChangeListener ===============================================================
    override fun onUpdateStart() {
        // The wait dialog is only shown in the foreground, but onUpdateFinish dismisses it
        // unconditionally, whatever the change flag.
        if (isForeground)
            showWaitDialog()
    }

    override fun onUpdateFinish(hasAnyChanged: Boolean) {
        dismissWaitDialog()
    }

    // OnIssueLocalStateChangeListener ==============================================================

    override fun onRasterDownloaded(issueId: String?) {}

    override fun onStoryDownloaded(issueId: String?, story: IStory?) {}

    override fun onPageDownloaded(issueId: String?, page: IPage?) {}

    override fun onExtraDownloaded(issueId: String?, extra: IExtraContent?) {}

    override fun onDownloadProgressChange(state: IIssueLocalState?) {}

    override fun onStateChange(state: IIssueLocalState?) {
        // Only the transition to DOWNLOADED produces a toast, and only while the activity is in
        // the foreground.
        if (isForeground && state?.state == IIssueLocalState.State.DOWNLOADED) {
            ToastUtils.showToast(this, getString(R.string.vpm_catalog_issue_download_completed_message))
        }
    }

    companion object {
        /**
         * Starts the catalog with a plain intent; a non-activity context must supply its own task
         * flags.
         */
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, CatalogActivity::class.java))
        }

        /**
         * Instantiate a Fragment from its Class.
         *
         * @param fragmentClass the Class of the Fragment to instantiate
         * @return a Fragment
         */
        internal fun instantiateFragment(fragmentClass: Class<*>?): Fragment? {
            // Class.newInstance needs an accessible no-argument constructor; a null class, a
            // non-Fragment object or any of the caught exceptions all give null.
            var fragment: Fragment?

            try {
                val obj: Any? = fragmentClass?.newInstance()
                fragment = if (obj is Fragment) obj
                else null
            }
            catch (ex: InstantiationException) {
                ex.printStackTrace()
                fragment = null
            }
            catch (ex: IllegalAccessException) {
                ex.printStackTrace()
                fragment = null
            }
            catch (ex: ClassNotFoundException) {
                ex.printStackTrace()
                fragment = null
            }
            catch (ex: ClassCastException) {
                ex.printStackTrace()
                fragment = null
            }
            return fragment
        }

        /**
         * Built-in panels receive their position as a string argument; custom panels are created
         * by reflection, and an unknown type is logged and yields null.
         */
        internal fun createFragmentFromCatalogPanelPojo(panel: CatalogPanel, position: Int): Fragment? {
            var fragment: Fragment? = null

            when (panel.type) {
                CatalogPanel.PanelType.PANEL_TYPE_MAIN_ISSUE -> fragment = NewsstandIssueMainFragment.newInstance(position.toString())
                CatalogPanel.PanelType.PANEL_TYPE_GRID_ISSUE -> fragment = NewsstandIssueGridFragment.newInstance(position.toString())
                CatalogPanel.PanelType.PANEL_TYPE_SORT_ISSUE -> fragment = NewsstandIssueSortGridFragment.newInstance(position.toString())
                CatalogPanel.PanelType.PANEL_TYPE_FILTER_ISSUE -> fragment = NewsstandIssueFilterGridFragment.newInstance(position.toString())
                CatalogPanel.PanelType.PANEL_TYPE_CUSTOM -> fragment = instantiateFragment(panel.destinationClass)
                else -> Timber.w("Unhandled panel type: %s", panel.type)
            }

            return fragment
        }
    }

}
