/*
 * Edits one note of an issue page with NoteViewModel. The ids come from the intent, the note with
 * the given id is loaded into the text field on first creation, and Save or Delete each hand the
 * work to the view model and close the screen. The view model decides what a save or delete does
 * with the stored note.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.activity.viewModels
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.UscoActivityNoteBinding
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.NoteViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity

/**
 * Writes a new note on a page, or edits or deletes the note noteId. Saving a blank text deletes
 * the note (a new one is not stored).
 */
class NoteActivity : BaseActivity<NoteViewModel, UscoActivityNoteBinding>() {
    override val viewModel: NoteViewModel by viewModels()

    override fun bindingInflater(inflater: LayoutInflater): UscoActivityNoteBinding =
        UscoActivityNoteBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.usco_note_title)

        // The ids are set on every creation, while the note is loaded only on the first. That is
        // enough because the view model, and with it the loaded note, outlives a configuration
        // change.
        viewModel.issueId = intent.getStringExtra(EXTRA_ISSUE_ID)
        viewModel.pageId = intent.getStringExtra(EXTRA_PAGE_ID)
        // The edited text survives recreation in the EditText's own state.
        if (savedInstanceState == null) {
            // A null note id loads no note, which is how a new note starts empty with no Delete
            // button.
            viewModel.load(intent.getStringExtra(EXTRA_NOTE_ID))
            binding.uscoNoteText.setText(viewModel.note?.data)
        }
        // Delete is offered only for a note that already exists; a new note has nothing to delete.
        binding.uscoNoteDelete.visibility = if (viewModel.note != null) View.VISIBLE else View.GONE

        // The text is read at tap time, so the saved text is whatever the field holds then,
        // including text restored after a rotation.
        binding.uscoNoteSave.setOnClickListener {
            viewModel.save(binding.uscoNoteText.text.toString())
            finish()
        }
        // Both buttons finish right after calling the view model, so the screen never shows the
        // state after the change.
        binding.uscoNoteDelete.setOnClickListener {
            viewModel.delete()
            finish()
        }
    }

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"
        const val EXTRA_PAGE_ID = "page_id"
        const val EXTRA_NOTE_ID = "note_id"

        /**
         * Passing null as noteId opens the screen for a new note on pageId.
         */
        fun launchActivity(context: Context, issueId: String?, pageId: String?, noteId: String?) {
            val intent = Intent(context, NoteActivity::class.java)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_PAGE_ID, pageId)
                .putExtra(EXTRA_NOTE_ID, noteId)
            context.startActivity(intent)
        }
    }
}
