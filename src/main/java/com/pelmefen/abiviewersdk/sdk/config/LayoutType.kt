package com.pelmefen.abiviewersdk.sdk.config

/**
 * The row layout of a drawer or settings entry; value is its RecyclerView view type.
 */
enum class LayoutType(val value: Int) {
    ITEM_VIEW_LOGIN_TYPE(0),
    ITEM_VIEW_STANDARD_TYPE(1),
    ITEM_VIEW_HEADER_TYPE(2),
    ITEM_VIEW_DOUBLE_LINE_TYPE(3)
}
