package com.pelmefen.abiviewersdk.sdk.reader.viewModels

import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.ui.BaseViewModel
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.interfaces.INote

/**
 * The note being written on pageId of issueId: a stored one after load(noteId), else a new one.
 */
class NoteViewModel : BaseViewModel() {
    var issueId: String? = null
    var pageId: String? = null
    var note: INote? = null
        private set

    fun load(noteId: String?) {
        note = noteId?.let { UserContentDataManager.getInstance().getNoteById(it) }
    }

    /**
     * A blank text stores nothing: it deletes a stored note and drops a new one.
     */
    fun save(text: String) {
        val current = note
        when {
            text.isBlank() -> delete()
            current != null -> note = UserContentDataManager.getInstance().editNote(current, text)
            else -> {
                val page = pageId?.let { id ->
                    issueId?.let { IssueDataManager.getInstance().getIssueContext(it) }?.pageMap?.get(id)
                }
                note = page?.let { UserContentDataManager.getInstance().addNoteFor(it, text) }
            }
        }
    }

    fun delete() {
        note?.let { UserContentDataManager.getInstance().deleteNote(it) }
        note = null
    }
}
