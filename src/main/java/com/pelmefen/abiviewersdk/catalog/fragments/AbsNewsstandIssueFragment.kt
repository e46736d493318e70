package com.pelmefen.abiviewersdk.catalog.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.ui.BaseFragment

/**
 * Base of the catalog fragments that show issues in a grid: holds the adapter, the grid layout
 * and the updates of single items.
 */
abstract class AbsNewsstandIssueFragment<VB : ViewBinding> : BaseFragment<VB>() {

    protected val viewModel: CatalogViewModel by activityViewModels()

    protected var mNewsstandMagazineGridAdapter: NewsstandIssueMainAdapter? = null

    val adapter: NewsstandIssueMainAdapter?
        get() = mNewsstandMagazineGridAdapter

    private var mLayoutManager: GridLayoutManager? = null

    /**
     * A new grid for each view: the main item (view type 1) takes a whole row.
     */
    protected val layoutManager: RecyclerView.LayoutManager
        get() {
            val spanCount = resources.getInteger(R.integer.ctl_newsstand_grid_span_count)
            return GridLayoutManager(requireContext(), spanCount).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        if (mNewsstandMagazineGridAdapter?.getItemViewType(position) == 1) spanCount else 1
                }
            }.also { mLayoutManager = it }
        }

    /** Space around the grid items in landscape; none in portrait. */
    protected val mSpacesItemDecorationLand: RecyclerView.ItemDecoration?
        get() = if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) null
        else object : RecyclerView.ItemDecoration() {
            val space = resources.getDimensionPixelSize(R.dimen.ctl_newsstand_grid_item_space_land)
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.set(space, space, space, space)
            }
        }

    /**
     * Called from onAttach, after the fragment is attached to its host context.
     */
    open fun onAttachInternal(context: Context) {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttachInternal(context)
    }

    abstract fun onCreateAdapter(): NewsstandIssueMainAdapter

    open fun onAdapterCreated(adapter: NewsstandIssueMainAdapter?) {
    }

    abstract fun noIssuesCheck()

    abstract fun showLoadingLabel()

    abstract fun hideLoadingLabel(delay: Int)

    abstract fun hideLoadingLabel()

    protected fun updateDataSet(issueList: List<IIssue>) {
        mNewsstandMagazineGridAdapter?.updateDataSet(issueList)
    }

    /** Rebinds the items of the state's issue with the state as payload. */
    protected fun updateItemLayout(issueLocalState: IIssueLocalState) {
        val adapter = mNewsstandMagazineGridAdapter ?: return
        adapter.dataSet?.forEachIndexed { position, issue ->
            if (issue != null && issue.id == issueLocalState.issueId) adapter.notifyItemChanged(position, issueLocalState)
        }
    }

    protected fun updatePricesForAllVisibleItems() {
        val layoutManager = mLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return
        mNewsstandMagazineGridAdapter?.notifyPricesForItemRange(first, layoutManager.findLastVisibleItemPosition())
    }
}
