/*
 * Shows the summary of one catalog issue. A caller starts it through the companion launcher with
 * an issue id. onCreate then copies that id from the intent extras into the activity-scoped view
 * model and installs the toolbar as an up-enabled action bar. Only after that does it ask the
 * summary fragment already in the layout to load.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.viewModels
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.fragments.IssueSummaryFragment
import com.pelmefen.abiviewersdk.databinding.VdkActivityCatalogIssueSummaryBinding
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogIssueSummaryViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity

class CatalogIssueSummaryActivity :
    BaseActivity<CatalogIssueSummaryViewModel, VdkActivityCatalogIssueSummaryBinding>() {

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"

        /**
         * A null issueId is still put into the extras, so onCreate later reads back null.
         */
        fun launchActivity(context: Context, issueId: String?) {
            val intent =
                Intent(context, CatalogIssueSummaryActivity::class.java).apply {
                    putExtra(EXTRA_ISSUE_ID, issueId)
                }
            context.startActivity(intent)
        }
    }

    override val viewModel: CatalogIssueSummaryViewModel by viewModels()

    override fun bindingInflater(inflater: LayoutInflater) =
        VdkActivityCatalogIssueSummaryBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras at all, the safe call leaves the view model's issueId null.
        viewModel.issueId = intent.extras?.getString(EXTRA_ISSUE_ID)
        setSupportActionBar(binding.toolbar.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Issue summary
        val fragmentIssueSummary: IssueSummaryFragment? =
            getCurrentFragment(R.id.fragment_issue_summary)
        // If no fragment is found under that id, no summary load is requested.
        fragmentIssueSummary?.loadSummary()
    }
}
