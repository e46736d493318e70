/*
 * Describes one catalog panel: its kind, the magazines and inserts it includes or excludes, a
 * label, a destination and a tag, all with defaults.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.panels

class CatalogPanel(
    val type: PanelType? = null,
    val magazineIds: List<String>? = null,
    val insertIds: List<String>? = null,
    val removeInserts: Boolean = true,
    val excludedMagazineIds: List<String>? = null,
    val labelRes: Int? = null,
    val destinationClass: Class<*>? = null,
    val tag: String? = null,
    val isOnlyToday: Boolean = false
) {
    /**
     * Kinds of panel a caller can choose from; type itself may stay null.
     */
    enum class PanelType {
        PANEL_TYPE_MAIN_ISSUE,
        PANEL_TYPE_GRID_ISSUE,
        PANEL_TYPE_FILTER_ISSUE,
        PANEL_TYPE_SORT_ISSUE,
        PANEL_TYPE_CUSTOM
    }

    companion object {
        const val TODAY_PANEL_TAG = "today"
    }
}
