/*
 * Shows the bookmarks and notes of one issue through an ArchiveFragment. That fragment gets its
 * lists and reports taps through the two provider interfaces this activity implements. The issue
 * id comes from the intent, and the lists come from ReaderArchiveViewModel when the fragment asks.
 * Thumbnail taps answer the reader through finishWithPage, while a note's text opens NoteActivity
 * on top of this screen.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import com.pelmefen.abiviewersdk.databinding.UscoActivityContainerBinding
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.ReaderArchiveViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.BookmarkArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.NoteArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.bookmark.fragment.ArchiveFragment
import com.pelmefen.abiviewersdk.userContent.bookmark.fragment.BookmarkArchiveFragment
import com.pelmefen.abiviewersdk.userContent.bookmark.fragment.NoteArchiveFragment
import com.pelmefen.abiviewersdk.userContent.interfaces.IBookmark
import com.pelmefen.abiviewersdk.userContent.interfaces.INote

/**
 * The bookmarks and notes of one issue. A chosen bookmark or note thumbnail goes back to the reader
 * with its page; a note's text opens the note.
 */
class ReaderArchiveActivity : BaseActivity<ReaderArchiveViewModel, UscoActivityContainerBinding>(),
    BookmarkArchiveFragment.OnBookmarkFragmentDataProvider, NoteArchiveFragment.DataProvider {

    override val viewModel: ReaderArchiveViewModel by viewModels()

    override fun bindingInflater(inflater: LayoutInflater): UscoActivityContainerBinding =
        UscoActivityContainerBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The issue id is set before super.onCreate, so the view model has it before any
        // base-class setup or restored fragment reads the lists.
        viewModel.issueId = intent.getStringExtra(EXTRA_ISSUE_ID)
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title is the issue's label formatted with the catalog's formatter; with no issue
        // found, the title is null.
        supportActionBar?.title = viewModel.getIssue(this)?.getLabel(CatalogViewModel.formatter)
        if (savedInstanceState == null) {
            // Added only on the first creation; after that the fragment manager restores the
            // fragment.
            launchFragment(binding.uscoContainer.id, ArchiveFragment.newInstance())
        }
    }

    override val bookmarkItemList: List<BookmarkArchiveGridAdapter.IItem>
        get() = viewModel.getBookmarkItemList()

    override fun onBookmarkItemClicked(bookmark: IBookmark?) {
        // The first object id is the page sent back. A null bookmark or an empty id list sends
        // nothing and keeps the screen open.
        bookmark?.objectIdList?.firstOrNull()?.let { ReaderActivity.finishWithPage(this, it) }
    }

    override val noteItemList: List<NoteArchiveGridAdapter.IItem>
        get() = viewModel.getNoteItemList()

    override fun onNoteContentItemClicked(note: INote?) {
        // Passing the note id opens that note for editing on its first page, rather than starting
        // a new one.
        note?.let { ActivityLauncher.getInstance().launchNoteActivity(this, it.issueId, it.objectIdList.firstOrNull(), it.id) }
    }

    override fun onNoteThumbItemClicked(note: INote?) {
        // This acts like a bookmark tap: the note's first page id goes back to the reader.
        note?.objectIdList?.firstOrNull()?.let { ReaderActivity.finishWithPage(this, it) }
    }

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"

        private fun intent(context: Context, issueId: String?) =
            Intent(context, ReaderArchiveActivity::class.java).putExtra(EXTRA_ISSUE_ID, issueId)

        /**
         * Started this way, nobody receives the page, but a thumbnail tap still finishes the
         * screen through finishWithPage.
         */
        fun launchActivity(context: Context, issueId: String?) {
            context.startActivity(intent(context, issueId))
        }

        fun launchActivityForResult(activity: Activity, issueId: String?, goToPageResultHandler: ActivityResultLauncher<Intent>) {
            goToPageResultHandler.launch(intent(activity, issueId))
        }
    }
}
