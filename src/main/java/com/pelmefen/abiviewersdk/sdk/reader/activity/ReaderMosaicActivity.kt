/*
 * Shows an issue's page thumbnails in a grid and sends the tapped page id back to whoever started
 * it. It reuses ReaderViewModel but only loads the issue context, with no bookmarks. The grid
 * scrolls to the page the reader had on screen, whose id is carried in the intent.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkActivityReaderListBinding
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.sdk.reader.adapter.ReaderListAdapter
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.ReaderViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity

/** The thumbnails of an issue's pages; the chosen page goes back to the reader. */
class ReaderMosaicActivity : BaseActivity<ReaderViewModel, VdkActivityReaderListBinding>() {

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"
        const val EXTRA_CURRENT_PAGE_ID = "current_page_id"

        /**
         * Only the first current page's id travels, so in landscape the grid scrolls to the left
         * page.
         */
        private fun intent(context: Context, issueId: String?, currentPages: List<IPage>) =
            Intent(context, ReaderMosaicActivity::class.java)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_CURRENT_PAGE_ID, currentPages.firstOrNull()?.id)

        /**
         * An empty page list puts a null current page id, so nothing matches and the grid stays at
         * the top.
         */
        fun launchActivity(context: Context, issueId: String?) {
            context.startActivity(intent(context, issueId, emptyList()))
        }

        fun launchActivityForResult(activity: Activity, issueId: String?, currentPages: List<IPage>, goToPageResultHandler: ActivityResultLauncher<Intent>) {
            goToPageResultHandler.launch(intent(activity, issueId, currentPages))
        }
    }

    override val viewModel: ReaderViewModel by viewModels()

    override fun bindingInflater(inflater: LayoutInflater) = VdkActivityReaderListBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.issueId = intent.getStringExtra(EXTRA_ISSUE_ID)
        // Without a loaded issue context the page list is empty and the grid shows nothing.
        viewModel.loadIssueContext()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.vpm_reader_menu_mosaic)

        val pages = viewModel.issueContext?.pageList.orEmpty().sortedBy { it.position }
        // The column count comes from a resource, so it can differ by screen configuration.
        binding.readerList.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.vpm_reader_mosaic_columns))
        // Labels and thumbnail files come straight from each page; pages are in position order, as
        // in the reader.
        binding.readerList.adapter = ReaderListAdapter(pages, { it.label }, { it.thumbFile }) { page ->
            ReaderActivity.finishWithPage(this, page.id)
        }
        val current = pages.indexOfFirst { it.id == intent.getStringExtra(EXTRA_CURRENT_PAGE_ID) }
        // Index 0 is already at the top and -1 means no match, so only a positive index needs a
        // scroll.
        if (current > 0) binding.readerList.scrollToPosition(current)
    }
}
