/*
 * Shows the newsstand issues in a grid that can be narrowed by one criterion, picked from a
 * single-choice dialog. The criterion strings come from the view model in onCreate, and again
 * after an update that changed something. currentSelectedCriteriaPosition picks one string, and
 * fetchIssueList passes that string to the view model. Choosing a new entry, or a changed update,
 * invalidates the issue list cache, calls onGetIssueList and relabels the selector. Loading and
 * no-issues labels are toggled through the base class hooks.
 */
package com.pelmefen.abiviewersdk.catalog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueGridAdapter
import com.pelmefen.abiviewersdk.catalog.adapters.NewsstandIssueMainAdapter
import com.pelmefen.abiviewersdk.databinding.CtlFragmentNewsstandIssueFilterBinding
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.utils.widget.ToastUtils

class NewsstandIssueFilterGridFragment : BaseNewsstandIssueFragment<CtlFragmentNewsstandIssueFilterBinding>() {
    companion object {
        fun newInstance(): NewsstandIssueFilterGridFragment {
            return NewsstandIssueFilterGridFragment()
        }

        /**
         * Arguments set on a fragment are kept by the framework when it re-creates the fragment,
         * so the tag survives that; the no-argument version sets no arguments.
         */
        fun newInstance(fragmentTag: String?): NewsstandIssueFilterGridFragment {
            val fragment = NewsstandIssueFilterGridFragment()
            val args = Bundle()
            args.putString("BaseFragment_tag", fragmentTag)
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * Index into selectingCriteriaList of the criterion in use; it stays 0 until the user picks
     * another entry or an update shortens the list.
     */
    private var currentSelectedCriteriaPosition = 0
    /**
     * Null or empty when the view model has no criteria; then the selector label keeps its layout
     * text and fetchIssueList passes null.
     */
    private var selectingCriteriaList: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentSelectedCriteriaPosition = 0
        // Loaded here, before the view exists, so onViewCreated can already label the selector
        // with the first criterion.
        selectingCriteriaList = viewModel.getSelectingCriteriaList(
            this@NewsstandIssueFilterGridFragment,
            requireContext()
        )
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        attachToRoot: Boolean
    ): CtlFragmentNewsstandIssueFilterBinding {
        return CtlFragmentNewsstandIssueFilterBinding.inflate(inflater, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The decoration is added only when the base class provides one; the adapter is then
        // built, handed to onAdapterCreated and only after that attached.
        val itemDecoration: RecyclerView.ItemDecoration? = mSpacesItemDecorationLand
        if (itemDecoration != null) {
            binding.contentLayout.ctlNewsstandMagazineRecyclerView.addItemDecoration(itemDecoration)
        }
        binding.contentLayout.ctlNewsstandMagazineRecyclerView.let {
            it.setHasFixedSize(true)
            it.layoutManager = layoutManager
        }

        mNewsstandMagazineGridAdapter = onCreateAdapter()
        mNewsstandMagazineGridAdapter?.let {
            onAdapterCreated(it)
            binding.contentLayout.ctlNewsstandMagazineRecyclerView.adapter = it
        }

        binding.selectDateContainer.setOnClickListener { onClickSelectDate() }
        if (!selectingCriteriaList.isNullOrEmpty()) {
            binding.selectDateLabel.text = selectingCriteriaList?.get(currentSelectedCriteriaPosition)
        }
    }

    private fun onClickSelectDate() {
        if (selectingCriteriaList != null && selectingCriteriaList!!.isEmpty()) return

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.vpm_catalog_newsstand_fragment_filter_menu_title)
        val criteriaAdapter = ArrayAdapter<String>(requireContext(), R.layout.select_dialog_singlechoice)

        // Each criterion becomes one row of the single-choice list; a null list adds nothing.
        selectingCriteriaList?.let(criteriaAdapter::addAll)

        // The row at currentSelectedCriteriaPosition starts checked. A tap applies at once:
        // tapping row 2 sets the position to 2, shows that row's text in a toast, invalidates the
        // cache, calls onGetIssueList and relabels the selector.
        builder.setSingleChoiceItems(criteriaAdapter, currentSelectedCriteriaPosition) { dialog, checkedPosition ->
            val lv = (dialog as AlertDialog).listView
            if (!this@NewsstandIssueFilterGridFragment.selectingCriteriaList.isNullOrEmpty()) {
                // -1 means no row is checked, so nothing changes in that case.
                if (checkedPosition != -1) {
                    val objectClicked = lv.adapter.getItem(checkedPosition)
                    ToastUtils.showToast(requireContext(), objectClicked.toString())
                    currentSelectedCriteriaPosition = checkedPosition
                    invalidateIssueListCache()
                    onGetIssueList()
                    binding.selectDateLabel.text =
                        selectingCriteriaList?.get(currentSelectedCriteriaPosition)
                }
            }
            // Dismissed in every case, so one tap both picks and closes the dialog.
            dialog.dismiss()
        }
        builder.show()
    }

    override fun fetchIssueList(): List<IIssue> {
        // The chosen criterion string goes to the view model as the filter, or null when there are
        // no criteria.
        return viewModel.getIssueList(
            this@NewsstandIssueFilterGridFragment,
            requireContext(),
            if (!selectingCriteriaList.isNullOrEmpty())
                selectingCriteriaList?.get(
                    currentSelectedCriteriaPosition
                ) else null
        )
    }

    override fun onUpdateFinish(changed: Boolean) {
        if (changed) {
            // An update can change the available criteria, so they are reloaded before the issue
            // list is rebuilt. The selected position is kept while the list still has it; past the
            // end of a shorter list it goes back to the first criterion.
            selectingCriteriaList = viewModel.getSelectingCriteriaList(
                this@NewsstandIssueFilterGridFragment,
                requireContext()
            )
            // A null or empty list counts as size 0, so the position always goes back to 0 then,
            // and the label below is left unchanged.
            if (currentSelectedCriteriaPosition >= (selectingCriteriaList?.size ?: 0)) currentSelectedCriteriaPosition = 0
            if (!selectingCriteriaList.isNullOrEmpty()) {
                binding.selectDateLabel.text = selectingCriteriaList?.get(currentSelectedCriteriaPosition)
            }
            invalidateIssueListCache()
            onGetIssueList()
        }
    }


    override fun onCreateAdapter(): NewsstandIssueMainAdapter {
        // The adapter is seeded with the list onGetIssueList returns at creation time.
        return NewsstandIssueGridAdapter(requireActivity(), onGetIssueList())
    }

    override fun noIssuesCheck() {
        // A null adapter keeps the label hidden; it shows only for an adapter with zero items.
        binding.contentLayout.ctlNewsstandNoIssuesLabel.visibility =
            if (adapter != null && adapter!!.itemCount == 0
            ) View.VISIBLE else View.GONE
    }


    override fun showLoadingLabel() {
        binding.contentLayout.ctlNewsstandMagazineLoadingView.visibility = View.VISIBLE
        // The no-issues label is hidden while loading so it does not show under the loading view.
        binding.contentLayout.ctlNewsstandNoIssuesLabel.visibility = View.GONE
    }

    override fun hideLoadingLabel(delay: Int) {
        // postDelayed runs the block on the UI thread after delay milliseconds; the no-issues
        // check waits with it, so the label reflects the adapter only once loading is hidden.
        binding.contentLayout.ctlNewsstandMagazineLoadingView.postDelayed(
            {
                binding.contentLayout.ctlNewsstandMagazineLoadingView.visibility = View.GONE
                noIssuesCheck()
            }, delay.toLong()
        )
    }

    override fun hideLoadingLabel() {
        binding.contentLayout.ctlNewsstandMagazineLoadingView.visibility = View.GONE
        noIssuesCheck()
    }
}
