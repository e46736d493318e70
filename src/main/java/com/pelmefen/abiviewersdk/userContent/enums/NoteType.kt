package com.pelmefen.abiviewersdk.userContent.enums

/**
 * Kind of the objects a note's objectIdList names. Stored by name.
 */
enum class NoteType {
    PAGE,
    STORY
}
