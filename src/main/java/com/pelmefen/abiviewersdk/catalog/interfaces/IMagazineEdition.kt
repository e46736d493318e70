package com.pelmefen.abiviewersdk.catalog.interfaces

/**
 * One edition of a magazine (e.g. a local edition or a supplement).
 */
interface IMagazineEdition {
    val id: String?
    val magazineId: String?
    val name: String?
}
