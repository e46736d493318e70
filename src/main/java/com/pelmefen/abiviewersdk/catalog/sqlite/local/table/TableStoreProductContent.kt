/*
 * Describes the store_product_content table, which ties a store product sku, store and platform to
 * a content id and content type. It follows the same SQLiteTable pattern: a Column enum with
 * per-column metadata, a constant table name, a columnList built lazily from the enum and an Index
 * holder.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.local.table

import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteColumn
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable

class TableStoreProductContent: SQLiteTable {

    enum class Column constructor(
            override var columnName: String,
            override var type: String,
            override var isNotNull: Boolean,
            override var isPrimaryKey: Boolean,
            override var defaultValue: String?
    ) : SQLiteColumn {
        /**
         * The first five columns are all flagged not null and primary key, which describes a
         * five-part composite key; only supplement is nullable and outside it.
         */
        STORE_PRODUCT_SKU("store_product_sku", "VARCHAR", true, true, null),
        STORE("store", "VARCHAR", true, true, null),
        PLATFORM("platform", "VARCHAR", true, true, null),
        CONTENT_ID("content_id", "VARCHAR", true, true, null),
        CONTENT_TYPE("content_type", "VARCHAR", true, true, null),
        SUPPLEMENT("supplement", "BOOLEAN", false, false, null),
        ;
        override var position: Int
        var positionOneBased: Int

        /**
         * Ordinals here run from 0 to 5, so SUPPLEMENT ends up with position 5 and
         * positionOneBased 6.
         */
        init {
            this.position = super.ordinal
            this.positionOneBased = this.position + 1
        }
    }

    companion object {
        @Suppress("PropertyName")
        const val _TABLE_NAME = "store_product_content"
    }

    override val name: String
        get() = _TABLE_NAME

    private var mColumnList: List<SQLiteColumn>? = null
    override val columnList: List<SQLiteColumn>
        get() {
            if (mColumnList == null) {
                mColumnList = Column.values().asList()
            }
            return mColumnList!!
        }

    @Suppress("PropertyName")
    class Index {
        var storeProductSku: Int = 0
        var store: Int = 0
        var platform: Int = 0
        var contentId: Int = 0
        var contentType: Int = 0
        var supplement: Int = 0
    }
}
