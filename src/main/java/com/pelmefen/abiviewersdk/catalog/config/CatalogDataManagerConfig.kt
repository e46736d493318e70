package com.pelmefen.abiviewersdk.catalog.config

/**
 * Configuration of the catalog data manager: the flavour's application id and the base URL of
 * the viewer web services.
 */
class CatalogDataManagerConfig(
    val targetFlavor: String,
    val baseUrl: String,
    val platform: String = "android"
) {
    val appId: String get() = targetFlavor
    val webServiceBaseURL: String get() = baseUrl
}
