/*
 * Shows the newsstand issues from the view model in a RecyclerView with no criterion, and supports
 * search. A search query filters the issue list in memory and hands the result to updateDataSet.
 * Ending search puts the list from onGetIssueList back, unless the adapter already holds that same
 * list instance. A changed update invalidates the cache and calls onGetIssueList, and the loading
 * view and no-issues label are toggled by the base class hooks.
 */
package com.pelmefen.abiviewersdk.catalog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter
import com.pelmefen.abiviewersdk.databinding.CtlFragmentNewsstandIssueBinding
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue

open class NewsstandIssueMainFragment : BaseNewsstandIssueFragment<CtlFragmentNewsstandIssueBinding>() {
    companion object {
        fun newInstance(): NewsstandIssueMainFragment {
            return NewsstandIssueMainFragment()
        }

        /**
         * The arguments Bundle is kept by the framework across fragment re-creation, so the tag
         * survives it; the no-argument version sets none.
         */
        fun newInstance(fragmentTag: String?): NewsstandIssueMainFragment {
            val fragment = NewsstandIssueMainFragment()
            val args = Bundle()
            args.putString("BaseFragment_tag", fragmentTag)
            fragment.arguments = args
            return fragment
        }
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        attachToRoot: Boolean
    ): CtlFragmentNewsstandIssueBinding {
        return CtlFragmentNewsstandIssueBinding.inflate(inflater, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemDecoration: RecyclerView.ItemDecoration? = mSpacesItemDecorationLand
        if (itemDecoration != null) {
            binding.ctlNewsstandMagazineRecyclerView.addItemDecoration(itemDecoration)
        }
        binding.ctlNewsstandMagazineRecyclerView.let {
            it.setHasFixedSize(true)
            it.layoutManager = layoutManager
        }
        mNewsstandMagazineGridAdapter = onCreateAdapter()
        mNewsstandMagazineGridAdapter?.let {
            onAdapterCreated(it)
            binding.ctlNewsstandMagazineRecyclerView.adapter = it
        }
    }

    override fun onSearchModeFinish() {
        super.onSearchModeFinish()
        // !== compares references: if the adapter already holds the very list instance
        // onGetIssueList returns, nothing is reset; an equal but separate list is still passed to
        // updateDataSet.
        if (onGetIssueList() !== adapter?.dataSet) {
            updateDataSet(onGetIssueList())
        }
    }

    override fun onSearchPerform(queryString: String) {
        super.onSearchPerform(queryString)
        // Each query filters the list from onGetIssueList, not the previous result, so deleting
        // characters widens the match again.
        updateDataSet(filterIssueList(onGetIssueList(), queryString))
    }

    /**
     * Keeps items whose label text or id text contains the query as a case-sensitive substring, in
     * the original order; for example query "12" keeps an issue with id 312. A null list or a null
     * query gives an empty list.
     */
    private fun filterIssueList(issueList: List<IIssue>?, query: String?): List<IIssue> {
        val filteredList: MutableList<IIssue> = ArrayList()
        issueList?.let {
            for (item in it) {
                if (query != null && (item.getLabel().toString().contains(query) || item.id.toString()
                        .contains(query))
                ) {
                    filteredList.add(item)
                }
            }
        }
        // toList returns a read-only copy instead of the mutable buffer.
        return filteredList.toList()
    }

    override fun onCreateAdapter(): NewsstandIssueMainAdapter {
        return NewsstandIssueMainAdapter(
            requireActivity(), onGetIssueList()
        )
    }

    override fun fetchIssueList(): List<IIssue> {
        // No criterion argument is passed here, unlike the filtered grid.
        return viewModel.getIssueList(
            this@NewsstandIssueMainFragment,
            requireContext()
        )
    }

    override fun onUpdateStart() {
    }

    override fun onUpdateFinish(changed: Boolean) {
        if (changed) {
            // Invalidating before onGetIssueList is called keeps that call from working on the
            // cached pre-update list.
            invalidateIssueListCache()
            onGetIssueList()
        }
    }

    override fun noIssuesCheck() {
        // Hidden when there is no adapter; shown only for an adapter holding zero items.
        binding.ctlNewsstandNoIssuesLabel.visibility =
            if (adapter != null && adapter!!.itemCount == 0
            ) View.VISIBLE else View.GONE
    }


    override fun showLoadingLabel() {
        binding.ctlNewsstandMagazineLoadingView.visibility = View.VISIBLE
        binding.ctlNewsstandNoIssuesLabel.visibility = View.GONE
    }

    override fun hideLoadingLabel(delay: Int) {
        // The delay is in milliseconds, and the no-issues check runs only after the loading view
        // is hidden.
        binding.ctlNewsstandMagazineLoadingView.postDelayed(
            {
                binding.ctlNewsstandMagazineLoadingView.visibility = View.GONE
                noIssuesCheck()
            }, delay.toLong()
        )
    }

    override fun hideLoadingLabel() {
        binding.ctlNewsstandMagazineLoadingView.visibility = View.GONE
        noIssuesCheck()
    }
}
