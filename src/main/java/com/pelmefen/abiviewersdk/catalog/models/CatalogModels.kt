/*
 * Immutable catalog rows behind the public issue, edition and store-product interfaces. An Issue
 * works out its display label and price itself. The label can be rebuilt from the publication
 * date. The price is asked of PurchasesManager when the first store product has a sku, and falls
 * back to the stored entitlement price otherwise.
 */
package com.pelmefen.abiviewersdk.catalog.models

import android.content.Context
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.interfaces.IMagazineEdition
import com.pelmefen.abiviewersdk.catalog.interfaces.IStoreProductContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.utils.string.StringUtils
import java.text.DateFormat

/**
 * An issue row of the local catalog, with its entitlement and store products.
 */
internal data class Issue(
    override val id: String?,
    override val magazineId: String?,
    override val magazineEditionId: String?,
    val label: String?,
    override val teaser: String?,
    override val publicationDate: String?,
    val summary: Boolean,
    override val isFree: Boolean,
    override val authorization: Boolean,
    val price: String?,
    val storeProductContents: List<StoreProductContent>
) : IIssue {

    override fun hasSummary(): Boolean = summary

    override fun getLabel(formatter: DateFormat?): String? {
        // A label that passes StringUtils.isValidString(label, 1) is kept as it is. Without a
        // formatter or a publication date there is nothing to rebuild from, so the label, which
        // may be null, is returned.
        if (StringUtils.isValidString(label, 1) || formatter == null || publicationDate == null) return label
        return try {
            // The formatter parses the stored date, which is then written in the default locale's
            // long date style; a null parse result falls back to the label.
            formatter.parse(publicationDate)?.let { DateFormat.getDateInstance(DateFormat.LONG).format(it) } ?: label
        } catch (e: Exception) {
            // A date the formatter cannot parse gives back the label instead of throwing.
            label
        }
    }

    /** The store's price of the first product, else the entitlement's price. */
    override fun getPrice(context: Context?): String? =
        storeProductContents.firstOrNull()?.getStoreProductSku()?.let { PurchasesManager.getInstance().getPrice(it) } ?: price

    /**
     * Hands out the same list the row was built with, typed as the interface.
     */
    override fun getStoreProductContentList(): List<IStoreProductContent> = storeProductContents
}

internal data class MagazineEdition(
    override val id: String?,
    override val magazineId: String?,
    override val name: String?
) : IMagazineEdition

/**
 * Holds one sku, possibly null, and returns it unchanged.
 */
internal data class StoreProductContent(private val sku: String?) : IStoreProductContent {
    override fun getStoreProductSku(): String? = sku
}
