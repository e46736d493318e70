/*
 * Holds one column definition as a plain value. The constructor puts defaultValue before
 * isPrimaryKey, unlike the interface, so name the arguments.
 */
package com.pelmefen.abiviewersdk.utils.sqlite.models

data class SQLiteSimpleColumn(
    override val columnName: String,
    override val type: String,
    override val isNotNull: Boolean,
    override val defaultValue: String?,
    override val isPrimaryKey: Boolean,
    override val position: Int
) : SQLiteColumn
