package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

import android.content.Context
import com.pelmefen.abiviewersdk.catalog.interfaces.IStoreProductContent
import java.text.DateFormat

/**
 * One issue of the catalog, as stored in the catalog's local issue table.
 */
interface IIssue {
    val id: String?
    val magazineId: String?
    val magazineEditionId: String?
    val teaser: String?

    /** Publication date as the catalog holds it (yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ). */
    val publicationDate: String?
    val isFree: Boolean

    /** True when the user's entitlements allow this issue. */
    val authorization: Boolean

    fun hasSummary(): Boolean

    /**
     * The issue's label; without one, its publication date read with [formatter] and shown as a
     * long date.
     */
    fun getLabel(formatter: DateFormat? = null): String?

    /** The store price of the issue, null while unknown. */
    fun getPrice(context: Context?): String?

    fun getStoreProductContentList(): List<IStoreProductContent>?
}
