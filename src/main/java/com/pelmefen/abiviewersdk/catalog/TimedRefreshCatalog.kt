package com.pelmefen.abiviewersdk.catalog

import android.content.Context

/**
 * Keeps the time of the last catalog refresh, so a screen can tell whether the catalog is stale.
 */
object TimedRefreshCatalog {
    private const val PREFERENCES = "catalog_refresh"
    private const val KEY_LAST_REFRESH = "last_refresh"

    fun saveLastCatalogRefreshTimestamp(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_REFRESH, System.currentTimeMillis()).apply()
    }
}
