package com.pelmefen.abiviewersdk.userContent.enums

/**
 * Kind of the objects a bookmark's objectIdList names. Stored by name.
 */
enum class BookmarkType {
    PAGE,
    STORY
}
