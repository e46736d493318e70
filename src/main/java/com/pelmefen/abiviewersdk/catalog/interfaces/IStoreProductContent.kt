package com.pelmefen.abiviewersdk.catalog.interfaces

/**
 * A store product (sku) that gives access to a catalog content.
 */
interface IStoreProductContent {
    fun getStoreProductSku(): String?
}
