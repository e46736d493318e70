/*
 * Builds the page reader for one issue. The view model loads the issue context and bookmarks, the
 * pages are sorted by position and wrapped for VPReaderAdapter, and the reader starts at the
 * requested page. Reader callbacks refresh the subtitle and the menu as the screen changes. Menu
 * items act on the pages on screen, found through the adapter. Mosaic, index, search and archive
 * are opened through one result launcher, and each may send back a page id and a query for that
 * launcher to apply.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.pelmefen.abiviewer.reader.OnReaderListener
import com.pelmefen.abiviewer.reader.views.IPageObject
import com.pelmefen.abiviewer.reader.views.IPageView
import com.pelmefen.abiviewer.reader.views.listeners.OnTapListener
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkActivityReaderBinding
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IArea
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.reader.reader.adapter.VPPDFPage
import com.pelmefen.abiviewersdk.reader.reader.adapter.VPReaderAdapter
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.ReaderViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity
import timber.log.Timber

/**
 * The pages of a downloaded issue in the Reader, one per screen (two in landscape). The mosaic,
 * index, search and archive screens answer with the page to move to (EXTRA_RESULT_PAGE_ID).
 */
class ReaderActivity : BaseActivity<ReaderViewModel, VdkActivityReaderBinding>(), OnReaderListener, OnTapListener {

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"
        const val EXTRA_ISSUE_LABEL = "issue_label"
        const val EXTRA_STARTING_PAGE_ID = "starting_page_id"
        /**
         * Result keys shared by every screen that reports back through finishWithPage or the
         * search screen's result.
         */
        const val EXTRA_RESULT_PAGE_ID = "page_id"
        const val EXTRA_RESULT_QUERY = "query"

        fun launchActivity(context: Context, issueId: String?, issueLabel: String?) {
            launchActivity(context, issueId, issueLabel, null)
        }

        /**
         * A null startingPageId makes onCreate match no page, so the reader starts as it does with
         * no requested page.
         */
        fun launchActivity(context: Context, issueId: String?, issueLabel: String?, startingPageId: String?) {
            context.startActivity(Intent(context, ReaderActivity::class.java)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_ISSUE_LABEL, issueLabel)
                .putExtra(EXTRA_STARTING_PAGE_ID, startingPageId))
        }

        /** Ends a screen opened for result with the chosen page. */
        internal fun finishWithPage(activity: Activity, pageId: String?, query: String? = null) {
            // The query defaults to null, so only the search screen's calls send one back.
            activity.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_PAGE_ID, pageId).putExtra(EXTRA_RESULT_QUERY, query))
            activity.finish()
        }
    }

    override val viewModel: ReaderViewModel by viewModels()
    /**
     * False here lets this screen turn to landscape, where two pages share a screen.
     */
    override val onlyPortrait: Boolean get() = false

    private var adapter: VPReaderAdapter? = null

    /**
     * The result code is not checked. A cancelled search that set a query still updates oldQuery,
     * and any answer carrying a page id moves the reader. The query is read first, so it is in
     * place before the reader moves.
     */
    private val goToPageResultHandler = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra(EXTRA_RESULT_QUERY)?.let { viewModel.oldQuery = it }
        result.data?.getStringExtra(EXTRA_RESULT_PAGE_ID)?.let { gotoPageId(it) }
    }

    override fun bindingInflater(inflater: LayoutInflater) = VdkActivityReaderBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.issueId = intent.getStringExtra(EXTRA_ISSUE_ID)
        viewModel.issueLabel = intent.getStringExtra(EXTRA_ISSUE_LABEL)
        viewModel.startingPageId = intent.getStringExtra(EXTRA_STARTING_PAGE_ID)
        viewModel.loadIssueContext()
        viewModel.loadBookmarks()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = viewModel.issueLabel

        // Sorting by position fixes reading order no matter how pageList is ordered; with no issue
        // context the list is empty.
        val pages = viewModel.issueContext?.pageList.orEmpty().sortedBy { it.position }
        val reader = binding.reader
        reader.isJoinCoupledPagesEnabled = true
        reader.onReaderScreenChangeListener = this
        reader.addPageViewOnTapListener(this)
        // Each IPage is wrapped in a VPPDFPage, and the cipher flag counts as true only when the
        // issue context exists and says so.
        val readerAdapter = VPReaderAdapter(reader, pages.map { VPPDFPage(it) }, viewModel.issueContext?.isCipherEnabled == true)
        adapter = readerAdapter
        // On a recreation the reader restores its own screen.
        val start = if (savedInstanceState == null) pages.indexOfFirst { it.id == viewModel.startingPageId } else -1
        // start is an index in the sorted list, for example 1 when the starting page has position
        // 2 among positions 1, 2 and 3. It is -1 when no page matches or on a recreation.
        reader.setAdapter(readerAdapter, start)
    }

    /**
     * Returns an empty list before the adapter exists, so the menu can be prepared before onCreate
     * has set the reader up.
     */
    private fun currentPages(): List<IPage> {
        val readerAdapter = adapter ?: return emptyList()
        // The displayed index stands for a screen, which in landscape can hold two pages; the pair
        // gives the adapter positions of those pages.
        val (first, second) = readerAdapter.getPagePositions(binding.reader.getDisplayedViewIndex())
        // A single-page screen yields no second item, and listOfNotNull drops it, so the result
        // has one or two pages.
        return listOfNotNull(readerAdapter.getItem(first), readerAdapter.getItem(second)).map { it.wrappedPage }
    }

    /**
     * Page ids are turned into adapter positions, since the reader moves by position and the
     * result screens answer with ids.
     */
    private fun gotoPageId(pageId: String) {
        adapter?.let { binding.reader.gotoPage(it.getAdapterPositionByPageId(pageId)) }
    }

    // Menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.vdk_reader_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val page = currentPages().firstOrNull()
        // Only the first page on screen counts, so in landscape the bookmark mark reflects the
        // left page alone.
        menu.findItem(R.id.reader_menu_bookmark)?.isChecked = page != null && !viewModel.getBookmarksForPage(page).isNullOrEmpty()
        val state = viewModel.issueId?.let { IssueDataManager.getInstance().getIssueLocalState(it)?.state }
        // The download item shows only for these two local states; a null issue id or an unknown
        // state hides it.
        menu.findItem(R.id.reader_menu_download)?.isVisible =
            state == IIssueLocalState.State.NOT_DOWNLOADED || state == IIssueLocalState.State.READABLE
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val pages = currentPages()
        when (item.itemId) {
            // The menu is rebuilt in the toggle's callback, after the change, so the mark reflects
            // the new bookmark state.
            R.id.reader_menu_bookmark -> pages.firstOrNull()?.let { page -> viewModel.toggleBookmarkForPage(page) { invalidateOptionsMenu() } }
            R.id.reader_menu_share -> pages.firstOrNull()?.let { viewModel.sharePage(this, it) }
            // The four screens launched with goToPageResultHandler can move the reader when they
            // answer; the story and note screens just open.
            R.id.reader_menu_mosaic -> viewModel.onIssueMosaicOpen(this, pages, goToPageResultHandler)
            R.id.reader_menu_index -> viewModel.onIssueIndexOpen(this, pages, goToPageResultHandler)
            R.id.reader_menu_search -> ActivityLauncher.getInstance().launchSearchActivityForResult(this, viewModel.oldQuery, viewModel.issueId, goToPageResultHandler)
            R.id.reader_menu_stories -> viewModel.onIssueStoryOpen(this, pages)
            R.id.reader_menu_note -> pages.firstOrNull()?.let { ActivityLauncher.getInstance().launchNoteActivity(this, viewModel.issueId, it.id, null) }
            R.id.reader_menu_archive -> ActivityLauncher.getInstance().launchReaderArchiveActivityForResult(this, viewModel.issueId, goToPageResultHandler)
            R.id.reader_menu_download -> viewModel.onIssueDownloadStart(this) { invalidateOptionsMenu() }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every item matched above counts as handled, even when it did nothing because no page was
        // on screen.
        return true
    }

    // Reader

    override fun onMoveToScreen(screen: Int, pageView: IPageView<*>?) {
        // The counter goes up on every screen change. The subtitle joins the labels of the pages
        // now on screen, such as "4 - 5" in landscape, and skips pages without a label.
        viewModel.pageChangeCount++
        supportActionBar?.subtitle = currentPages().mapNotNull { it.label }.joinToString(" - ")
        // The bookmark mark belongs to the page now on screen, so the menu is rebuilt on every
        // move.
        invalidateOptionsMenu()
    }

    override fun onSettleScreen(pageView: IPageView<*>?) {}

    override fun onLeaveScreen(screen: Int, pageView: IPageView<*>?) {}

    override fun onPageLoadError(page: Int, e: Throwable?) {
        Timber.e(e, "Screen %d not rendered", page)
    }

    override fun onPageViewTap(pageView: IPageView<*>, event: MotionEvent?, relativeX: Float, relativeY: Float) {
        supportActionBar?.let { if (it.isShowing) it.hide() else it.show() }
    }

    override fun onInteractiveAreaTap(pageObject: IPageObject<*>, event: MotionEvent?, relativeX: Float, relativeY: Float) {
        // Taps on objects that are not areas, or on areas without extra content, are ignored.
        val extraContent = (pageObject.wrappedObject as? IArea)?.extraContent ?: return
        // Page links move this reader directly; every other extra goes to the view model.
        if (extraContent.type == IExtraContent.Type.PAGE_LINK) extraContent.definitionForPageLink?.pageId?.let { gotoPageId(it) }
        else viewModel.onExtraContentClick(this, extraContent)
    }
}
