/*
 * Callback with no arguments, run when the prices of catalog issues change.
 */
package com.pelmefen.abiviewersdk.catalog.listeners

interface OnIssuePricesChangeListener {
    fun onPricesChanged()
}
