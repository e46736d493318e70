package com.pelmefen.abiviewersdk.sdk

/**
 * One entry of the app's drawer: a label and the action it runs. A section header is shown as a
 * divider; only selectable entries stay highlighted once chosen.
 */
abstract class AbiDrawerItem<T> {
    var label: T? = null

    var isSectionHeader: Boolean = false
        private set

    var isSelectable: Boolean = false
        private set

    abstract fun executeAction()

    /** True when the drawer adapter draws this entry with its own custom view holder. */
    abstract fun hasCustomView(): Boolean

    fun setIsSectionHeader(isSectionHeader: Boolean): AbiDrawerItem<T> = apply { this.isSectionHeader = isSectionHeader }

    fun setIsSelectable(isSelectable: Boolean): AbiDrawerItem<T> = apply { this.isSelectable = isSelectable }
}
