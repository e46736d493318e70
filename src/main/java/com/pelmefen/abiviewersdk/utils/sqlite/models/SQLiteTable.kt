/*
 * Describes a table as a name plus the column definitions listed in columnList.
 */
package com.pelmefen.abiviewersdk.utils.sqlite.models

interface SQLiteTable {
    val name: String
    val columnList: List<SQLiteColumn>
}
