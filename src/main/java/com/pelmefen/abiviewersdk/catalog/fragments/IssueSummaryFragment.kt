package com.pelmefen.abiviewersdk.catalog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.pelmefen.abiviewersdk.databinding.CtlFragmentIssueSummaryBinding
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogIssueSummaryViewModel
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.ui.BaseFragment

/**
 * The summary of the issue chosen in CatalogIssueSummaryActivity.
 */
class IssueSummaryFragment : BaseFragment<CtlFragmentIssueSummaryBinding>() {

    private val viewModel: CatalogIssueSummaryViewModel by activityViewModels()

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean) =
        CtlFragmentIssueSummaryBinding.inflate(inflater, parent, attachToRoot)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity asks for the summary in its onCreate, before this view exists.
        loadSummary()
    }

    /**
     * Shows the issue's label and summary; does nothing before the view exists.
     */
    fun loadSummary() {
        val context = context ?: return
        view ?: return
        val issue = viewModel.getIssue(context)
        binding.issueSummaryTitle.text = issue?.getLabel(CatalogViewModel.formatter)
        binding.issueSummaryText.text = viewModel.getSummary(context)
    }
}
