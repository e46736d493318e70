package com.pelmefen.abiviewersdk.catalog.listeners

/**
 * Told when the catalog starts and ends an update of its local data.
 */
interface OnCatalogDataSetChangeListener {
    fun onUpdateStart()
    fun onUpdateFinish(hasAnyChanged: Boolean)
}
