package com.pelmefen.abiviewersdk.userContent.interfaces

import com.pelmefen.abiviewersdk.userContent.enums.NoteType

/**
 * A text note on one or more objects (pages or stories) of an issue; data is the note's text.
 */
interface INote {
    val id: String
    val issueId: String
    val title: String
    val data: String
    val objectIdList: List<String>
    val objectListType: NoteType
    val position: Int
}
