/*
 * Runs a query through ReaderSearchViewModel and lists the pages found, followed by the stories,
 * with page thumbnails only. The query typed last is kept in the view model for recreation, and it
 * is set as the screen's result on every search. A page tap then replaces that result with one
 * that carries the page as well.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkActivityReaderListBinding
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.reader.adapter.ReaderListAdapter
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.ReaderSearchViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity

/**
 * Searches the issue's search index: the pages found, then the stories. A chosen page goes back to
 * the reader; a story opens in the story screen. The query always goes back, so the reader can
 * offer it again; a blank query finds nothing.
 */
class ReaderSearchActivity : BaseActivity<ReaderSearchViewModel, VdkActivityReaderListBinding>() {

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"
        const val EXTRA_OLD_QUERY = "old_query"

        private fun intent(context: Context, oldQuery: String?, issueId: String?) =
            Intent(context, ReaderSearchActivity::class.java).putExtra(EXTRA_ISSUE_ID, issueId).putExtra(EXTRA_OLD_QUERY, oldQuery)

        fun launchActivity(context: Context, issueId: String?) {
            context.startActivity(intent(context, null, issueId))
        }

        fun launchActivityForResult(fromActivity: Activity, oldQuery: String?, issueId: String?, searchResultHandler: ActivityResultLauncher<Intent>) {
            searchResultHandler.launch(intent(fromActivity, oldQuery, issueId))
        }
    }

    override val viewModel: ReaderSearchViewModel by viewModels()

    override fun bindingInflater(inflater: LayoutInflater) = VdkActivityReaderListBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.issueId = intent.getStringExtra(EXTRA_ISSUE_ID)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.vpm_reader_menu_search)
        binding.readerList.layoutManager = LinearLayoutManager(this)
        binding.readerQuery.visibility = View.VISIBLE
        // Only the keyboard's search action runs a query; other editor actions run nothing.
        binding.readerQuery.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(view.text.toString())
            // Returning true only for the search action consumes it, and returning false leaves
            // other actions to the default handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        // A query kept across recreation wins over the one the reader sent; for example, after a
        // rotation the last typed query is searched again, not the old one.
        val query = viewModel.queryToRestore ?: intent.getStringExtra(EXTRA_OLD_QUERY)
        // A null or empty query starts no search and leaves the list empty.
        if (!query.isNullOrEmpty()) {
            binding.readerQuery.setText(query)
            search(query)
        }
    }

    private fun search(query: String) {
        // A blank query reaches the view model as null, which finds nothing.
        viewModel.onPerformSearch(query.takeIf { it.isNotBlank() })
        viewModel.queryToRestore = query
        // Setting the result on every search means that going back without choosing still hands
        // the query to the reader, whose handler reads it whatever the result code.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(ReaderActivity.EXTRA_RESULT_QUERY, query))
        val result = viewModel.searchResult
        // Pages come first, then stories; either list is empty when the result is null.
        val items: List<Any> = result?.getPageList().orEmpty() + result?.getStoryList().orEmpty()
        // Items are typed as Any because the list mixes IPage and IStory, so the thumbnail and
        // click code check the type of each item.
        binding.readerList.adapter = ReaderListAdapter(items, ::title, { (it as? IPage)?.thumbFile }) { item ->
            when (item) {
                is IPage -> ReaderActivity.finishWithPage(this, item.id, query)
                is IStory -> ActivityLauncher.getInstance().launchStoryActivity(this, item.issueId, item.id)
            }
        }
    }

    /**
     * A page shows as the formatted page label and a story as its heading; any other type gets no
     * title.
     */
    private fun title(item: Any): CharSequence? = when (item) {
        is IPage -> getString(R.string.vpm_reader_page_label, item.label)
        is IStory -> item.heading
        else -> null
    }
}
