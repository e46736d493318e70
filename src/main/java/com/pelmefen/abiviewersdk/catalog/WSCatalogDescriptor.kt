package com.pelmefen.abiviewersdk.catalog

import android.net.Uri

/**
 * Describes one catalog request to the viewer web services: which application's catalog, for
 * which platform, at which level of detail.
 */
class WSCatalogDescriptor {
    private var mApplicationId: String? = null
    private var mPlatform: String? = null
    private var mLevel: String? = null

    fun setApplicationId(applicationId: String): WSCatalogDescriptor = apply { mApplicationId = applicationId }

    fun setPlatform(platform: String): WSCatalogDescriptor = apply { mPlatform = platform }

    fun setLevel(level: String): WSCatalogDescriptor = apply { mLevel = level }

    /** The catalog route under [webServiceBaseURL]: `<base>/catalog?app_id=..&platform=..&level=..`. */
    fun getUri(webServiceBaseURL: String): Uri = Uri.parse(webServiceBaseURL).buildUpon()
        .appendPath("catalog")
        .appendQueryParameter("app_id", mApplicationId)
        .appendQueryParameter("platform", mPlatform)
        .appendQueryParameter("level", mLevel)
        .build()
}
