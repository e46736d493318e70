/*
 * Lists an issue's index items and, on a tap, either answers the reader with a page or opens a
 * story. The view model loads the article list and the issue context from the intent's issue id.
 * The list adapter shows the text from title with no thumbnails, and onItemClick finds pages or
 * stories for the item through the issue context.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkActivityReaderListBinding
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIndexItem
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.reader.adapter.ReaderListAdapter
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.ReaderIndexViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity

/**
 * The index of an issue: each section followed by its articles. An item with pages sends its first
 * page back to the reader; one with only stories opens its first story.
 */
class ReaderIndexActivity : BaseActivity<ReaderIndexViewModel, VdkActivityReaderListBinding>() {

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"
        const val EXTRA_CURRENT_PAGE_POSITION = "current_page_position"
        const val EXTRA_NEWSPAPER_MODE = "newspaper_mode"

        /**
         * Only the first current page's position is sent, and it is 0 when no page is shown.
         */
        fun launchActivityForResult(activityFrom: Activity, issueId: String?, currentPages: List<IPage>, mode: Boolean, goToPageResultHandler: ActivityResultLauncher<Intent>) {
            goToPageResultHandler.launch(Intent(activityFrom, ReaderIndexActivity::class.java)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_CURRENT_PAGE_POSITION, currentPages.firstOrNull()?.position ?: 0)
                .putExtra(EXTRA_NEWSPAPER_MODE, mode))
        }
    }

    override val viewModel: ReaderIndexViewModel by viewModels()

    override fun bindingInflater(inflater: LayoutInflater) = VdkActivityReaderListBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val issueId = intent.getStringExtra(EXTRA_ISSUE_ID)
        // Both extras fall back to defaults when missing: page position 0 and newspaper mode off.
        viewModel.currentPage = intent.getIntExtra(EXTRA_CURRENT_PAGE_POSITION, 0)
        viewModel.isNewspaperMode = intent.getBooleanExtra(EXTRA_NEWSPAPER_MODE, false)
        viewModel.loadData(issueId, this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.vpm_reader_menu_index)

        binding.readerList.layoutManager = LinearLayoutManager(this)
        // The thumbnail function always returns null, so index rows have text only; a null article
        // list shows as empty.
        binding.readerList.adapter = ReaderListAdapter(viewModel.articleList.orEmpty(), ::title, { null }) { onItemClick(it) }
    }

    /**
     * The section check ignores case, so "Section" or "SECTION" both count. A section heading
     * "Sport" shows as "SPORT", while an article shows its heading and subheading on two lines,
     * leaving out whichever is null.
     */
    private fun title(item: IIndexItem): CharSequence =
        if (item.type.equals("section", true)) item.heading.orEmpty().uppercase()
        else listOfNotNull(item.heading, item.subheading).joinToString("\n")

    private fun onItemClick(item: IIndexItem) {
        val context = viewModel.issueContext ?: return
        // Of the item's pages, the one with the lowest position is chosen. For pages at positions
        // 7 and 5, the page at position 5 goes back.
        val page = context.getPageListForIndexItem(item.id)?.minByOrNull { it.position }
        if (page != null) {
            ReaderActivity.finishWithPage(this, page.id)
            return
        }
        // This is reached only when the item has no page. The screen stays open behind the story,
        // and an item with neither pages nor stories does nothing.
        context.getStoryListForIndexItem(item.id)?.firstOrNull()?.let {
            ActivityLauncher.getInstance().launchStoryActivity(this, context.issueId, it.id)
        }
    }
}
