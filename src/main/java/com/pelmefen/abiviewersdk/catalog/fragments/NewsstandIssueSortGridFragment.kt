/*
 * Lets the user pick a sort criterion, a magazine edition, and shows the panel's issues in a grid
 * with that edition's issues first. The criteria come from the activity-scoped CatalogViewModel in
 * onCreate, and the first one is the default. onViewCreated wires up the grid, the adapter and the
 * picker label. A new pick, or a catalog update that changed data, drops the cached list and
 * reloads it through onGetIssueList; fetchIssueList asks the view model for the list under the
 * current criterion.
 */
package com.pelmefen.abiviewersdk.catalog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueGridAdapter
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter
import com.pelmefen.abiviewersdk.databinding.CtlFragmentNewsstandIssueFilterBinding
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue

/**
 * The issues of a panel as a grid, those of the chosen magazine edition first.
 */
class NewsstandIssueSortGridFragment : BaseNewsstandIssueFragment<CtlFragmentNewsstandIssueFilterBinding>() {
    companion object {
        fun newInstance(fragmentTag: String?): NewsstandIssueSortGridFragment {
            val fragment = NewsstandIssueSortGridFragment()
            fragment.arguments = Bundle().apply { putString("BaseFragment_tag", fragmentTag) }
            return fragment
        }
    }

    /** A sort choice: the magazine edition whose issues come first. */
    class SortCriteria(val id: String, val name: String)

    /**
     * This is read once in onCreate. An empty list leaves currentSortCriteria null and makes the
     * picker return without showing a dialog.
     */
    private var sortCriteriaList: List<SortCriteria> = emptyList()
    /**
     * This is null only when no criteria exist, and it is then passed as null to the view model's
     * getIssueList. When the list is not empty it always holds one of its entries.
     */
    private var currentSortCriteria: SortCriteria? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sortCriteriaList = viewModel.getSortCriteriaList(requireContext())
        currentSortCriteria = sortCriteriaList.firstOrNull()
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): CtlFragmentNewsstandIssueFilterBinding =
        CtlFragmentNewsstandIssueFilterBinding.inflate(inflater, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spacing decoration exists only in landscape. The layoutManager getter builds a new
        // GridLayoutManager on each call, so a recreated view does not reuse the old grid.
        mSpacesItemDecorationLand?.let { binding.contentLayout.ctlNewsstandMagazineRecyclerView.addItemDecoration(it) }
        binding.contentLayout.ctlNewsstandMagazineRecyclerView.layoutManager = layoutManager
        // The adapter is stored before it is set on the RecyclerView because the grid's span
        // lookup reads mNewsstandMagazineGridAdapter. onCreateAdapter fills the adapter from
        // onGetIssueList.
        mNewsstandMagazineGridAdapter = onCreateAdapter().also {
            onAdapterCreated(it)
            binding.contentLayout.ctlNewsstandMagazineRecyclerView.adapter = it
        }
        binding.selectDateContainer.setOnClickListener { onClickSelectSort() }
        // With no criteria this sets null, which leaves the label empty.
        binding.selectDateLabel.text = currentSortCriteria?.name
    }

    /**
     * indexOf returns -1 only when currentSortCriteria is null, which cannot happen once the list
     * is non-empty. The checked row is therefore the current criterion.
     */
    private fun onClickSelectSort() {
        if (sortCriteriaList.isEmpty()) return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.ctl_newsstand_sort_title)
            .setSingleChoiceItems(sortCriteriaList.map { it.name }.toTypedArray(), sortCriteriaList.indexOf(currentSortCriteria)) { dialog, which ->
                currentSortCriteria = sortCriteriaList[which]
                binding.selectDateLabel.text = currentSortCriteria?.name
                // The cache is dropped before onGetIssueList so the list is read again under the
                // new criterion instead of being served from the old cache.
                invalidateIssueListCache()
                onGetIssueList()
                dialog.dismiss()
            }
            .show()
    }

    override fun fetchIssueList(): List<IIssue> =
        viewModel.getIssueList(this, requireContext(), currentSortCriteria)

    /**
     * An update that changed nothing keeps the cached list. When changed is true, the list is
     * dropped and reloaded in the same way as after a new pick.
     */
    override fun onUpdateFinish(changed: Boolean) {
        if (changed) {
            invalidateIssueListCache()
            onGetIssueList()
        }
    }

    override fun onCreateAdapter(): NewsstandIssueMainAdapter =
        NewsstandIssueGridAdapter(requireActivity(), onGetIssueList())

    /**
     * The label shows when the adapter has zero items. With a null adapter, itemCount is null,
     * which does not equal 0, so the label stays hidden.
     */
    override fun noIssuesCheck() {
        binding.contentLayout.ctlNewsstandNoIssuesLabel.visibility =
            if (adapter?.itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun showLoadingLabel() {
        binding.contentLayout.ctlNewsstandMagazineLoadingView.visibility = View.VISIBLE
        binding.contentLayout.ctlNewsstandNoIssuesLabel.visibility = View.GONE
    }

    override fun hideLoadingLabel(delay: Int) {
        // The delay is in milliseconds. The runnable is posted through the loading view, so it
        // runs on the main thread after the wait.
        binding.contentLayout.ctlNewsstandMagazineLoadingView.postDelayed({ hideLoadingLabel() }, delay.toLong())
    }

    /**
     * Hiding the loading view also re-evaluates the no-issues label, which showLoadingLabel had
     * hidden.
     */
    override fun hideLoadingLabel() {
        binding.contentLayout.ctlNewsstandMagazineLoadingView.visibility = View.GONE
        noIssuesCheck()
    }
}
