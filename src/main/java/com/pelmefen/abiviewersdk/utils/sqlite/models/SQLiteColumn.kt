package com.pelmefen.abiviewersdk.utils.sqlite.models

/**
 * A column definition, as SQLiteHelper.generateCreateTableSQL writes it. position orders the columns.
 */
interface SQLiteColumn {
    val columnName: String
    val type: String
    val isNotNull: Boolean
    val isPrimaryKey: Boolean
    val defaultValue: String?
    val position: Int
}
