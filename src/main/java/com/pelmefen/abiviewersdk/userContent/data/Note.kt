/*
 * Immutable INote value built by UserContentDataManager from new pages or database rows; data
 * holds the note text, and equality compares all fields.
 */
package com.pelmefen.abiviewersdk.userContent.data

import com.pelmefen.abiviewersdk.userContent.enums.NoteType
import com.pelmefen.abiviewersdk.userContent.interfaces.INote

data class Note(
    override val id: String,
    override val issueId: String,
    override val title: String,
    override val data: String,
    override val objectIdList: List<String>,
    override val objectListType: NoteType,
    override val position: Int
) : INote
