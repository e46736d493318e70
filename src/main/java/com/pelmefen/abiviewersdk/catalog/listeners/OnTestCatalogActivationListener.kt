package com.pelmefen.abiviewersdk.catalog.listeners

/**
 * Told when the test catalog mode is switched on or off.
 */
interface OnTestCatalogActivationListener {
    fun onEnabled()
    fun onDisabled()
}
