package com.pelmefen.abiviewersdk.catalog.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.IssueActionsController
import com.pelmefen.abiviewersdk.catalog.listeners.OnCatalogDataSetChangeListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnIssuePricesChangeListener
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
import timber.log.Timber
import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Base class for fragments holding issue lists or grid.
 */
abstract class BaseNewsstandIssueFragment<VB : ViewBinding> : AbsNewsstandIssueFragment<VB>(),
    IssueActionsController,
    OnIssueLocalStateChangeListener, OnCatalogDataSetChangeListener, OnIssuePricesChangeListener {

    // ------------------------------------------------------
    // -- Private modifiers
    // ------------------------------------------------------

    private var mCatalogDataManager: ICatalogDataManager? = null
    private var mIssueDataManager: IIssueDataManager? = null
    private lateinit var mIssueActionController: IssueActionsController
    private var mIssueListCache: List<IIssue>? = null

    // ------------------------------------------------------
    // -- Private/protected accessors
    // ------------------------------------------------------

    /**
     * Helper to return list of applicable issues to be shown on the grid. Results are cached.
     * Subsequent calls return the same list from cache, unless the cache flag is explicitly cleared.
     * The first call returns an empty list and starts fetching the issues asynchronously.
     * @return list of issues
     */
    protected fun onGetIssueList(): List<IIssue> {
        // The empty list is stored before the fetch starts, so further calls made while the fetch
        // is still running return it and do not start a second fetch. Each fetch gets its own
        // empty list, by which it knows whether the cache is still waiting for it.
        if (mIssueListCache == null) {
            mIssueListCache = ArrayList()
            fetchIssueListAsync()
        }
        // Never null here, because it was either just set to the empty list or filled by an
        // earlier call.
        return mIssueListCache!!
    }

    /**
     * Helper to invalidate cache of list of applicable issues, forcing a new list next time when requested.
     */
    protected fun invalidateIssueListCache() {
        // The next call to onGetIssueList starts a new fetch. A fetch that is already running
        // then publishes nothing when it finishes.
        mIssueListCache = null
    }

    /**
     * Each fetch runs on a pooled thread, created when none is idle and reused afterwards.
     */
    private val executor: Executor = Executors.newCachedThreadPool()
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Helper to fetch asynchronously the list of issues via [fetchIssueList] and publish it on the UI thread.
     */
    private fun fetchIssueListAsync() {
        // Posted rather than called directly, so the label is shown on the main thread whichever
        // thread calls this. The main looper runs posts in order, so this one runs before the hide
        // posted after the fetch.
        uiHandler.post { showLoadingLabel() }
        val pending = mIssueListCache
        executor.execute {
            val list = fetchIssueList()
            // The cache and the adapter data are both updated on the main thread, so main-thread
            // readers never see a list that differs from the one shown. A fetch whose cache was
            // invalidated meanwhile leaves both to the newer fetch.
            uiHandler.post {
                if (mIssueListCache === pending) {
                    mIssueListCache = list
                    updateDataSet(list)
                }
                hideLoadingLabel()
            }
        }
    }

    /**
     * Helper to perform synchronously the retrieval of the list of issues. Returns an empty list by default.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    protected open fun fetchIssueList(): List<IIssue> {
        // subclasses may implement specific query to fetch list of issues in a background thread
        return ArrayList()
    }

    // ------------------------------------------------------
    // -- Inherited methods
    // ------------------------------------------------------

    override fun onAttachInternal(context: Context) {
        mCatalogDataManager = CatalogDataManager.getInstance()

        mIssueDataManager = IssueDataManager.getInstance()

        // The host context must implement IssueActionsController, because every action* call below
        // is forwarded to it.
        mIssueActionController = try {
            context as IssueActionsController
        } catch (e: ClassCastException) {
            // Rethrown with a message that names the required interface.
            throw ClassCastException("$context must implement ${IssueActionsController::class.java.name}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true)
        // Registered in onCreate and removed in onDestroy, so the managers stop calling back this
        // fragment once it is destroyed.
        mIssueDataManager?.registerForIssueLocalStateChange(this);
        mCatalogDataManager?.addOnDataSetChangeListener(this)
        mCatalogDataManager?.addOnPricesChangedListener(this)
    }

    override fun onDestroy() {
        mIssueDataManager?.unregisterForIssueLocalStateChange(this)
        mCatalogDataManager?.removeOnDataSetChangeListener(this)
        mCatalogDataManager?.removeOnPricesChangedListener(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.ctl_newsstand_magazine_fragment_action_menu, menu)
        // menu search item
        val searchItem = menu.findItem(R.id.action_search)
        // The cast throws if the action_search item's action view is not a SearchView.
        val searchView = searchItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                this@BaseNewsstandIssueFragment.onSearchPerform(query)
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                this@BaseNewsstandIssueFragment.onSearchModeStart()
                // Returning true lets the search item expand.
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                this@BaseNewsstandIssueFragment.onSearchModeFinish()
                // Returning true lets the search item collapse.
                return true
            }
        })
    }

    override fun onAdapterCreated(adapter: NewsstandIssueMainAdapter?) {
        // Item actions from the adapter come back to this fragment, which passes them on to the
        // host.
        adapter?.setIssueActionController(this)
    }

    override fun actionIssueDownload(issueId: String?) {
        mIssueActionController.actionIssueDownload(issueId)
    }

    override fun actionIssueRead(issueId: String?) {
        mIssueActionController.actionIssueRead(issueId)
    }

    override fun actionIssuePurchase(issueId: String?) {
        mIssueActionController.actionIssuePurchase(issueId)
    }

    override fun actionIssueDelete(issueId: String?) {
        mIssueActionController.actionIssueDelete(issueId)
    }

    override fun actionIssueDownloadPause(issueId: String?) {
        mIssueActionController.actionIssueDownloadPause(issueId)
    }

    override fun actionIssueShowSummary(issueId: String?) {
        mIssueActionController.actionIssueShowSummary(issueId)
    }

    override fun actionIssueShowPreview(issueId: String?) {
        mIssueActionController.actionIssueShowPreview(issueId)
    }

    // ------------------------------------------------------
    // -- Listener methods

    override fun onUpdateStart() {
    }

    override fun onUpdateFinish(changed: Boolean) {
    }

    override fun onRasterDownloaded(issueId: String?) {
    }

    override fun onPageDownloaded(issueId: String?, page: IPage?) {
    }

    override fun onStoryDownloaded(issueId: String?, story: IStory?) {
    }

    override fun onExtraDownloaded(issueId: String?, extra: IExtraContent?) {
    }

    override fun onStateChange(issueLocalState: IIssueLocalState?) {
        // A null state is ignored, and no item layout is updated.
        issueLocalState?.let { updateItemLayout(it) }
    }

    override fun onDownloadProgressChange(issueLocalState: IIssueLocalState?) {
        Timber.d("onDownloadProgressChange: %s", issueLocalState?.state)
        issueLocalState?.let { updateItemLayout(it) }
    }

    override fun onPricesChanged() {
        updatePricesForAllVisibleItems()
    }

    // ------------------------------------------------------
    // -- Own methods
    // ------------------------------------------------------

    open fun onSearchModeStart() {
    }

    open fun onSearchModeFinish() {
    }

    open fun onSearchPerform(queryString: String) {
    }
}
