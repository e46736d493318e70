/*
 * Listener that UserContentDataManager calls after notes are added, edited or deleted.
 */
package com.pelmefen.abiviewersdk.userContent

import com.pelmefen.abiviewersdk.userContent.interfaces.OnUserContentDataSetChangeListener

interface OnUserContentNoteDataSetChangeListener : OnUserContentDataSetChangeListener {
    fun onNotesChange()
}
