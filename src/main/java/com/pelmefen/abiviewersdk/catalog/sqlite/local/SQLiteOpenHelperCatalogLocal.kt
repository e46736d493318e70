/*
 * Keeps the app's catalog in one SQLite database. Its tables mirror those of a server catalog
 * database, plus publisher and entitlement tables that exist only locally. The schema comes from
 * TABLES when the database is created, and any version change drops and rebuilds every table.
 * importServerCatalog attaches a downloaded server database and copies each mapped server table
 * into its local twin inside one transaction, so a failure leaves the previous rows in place. It
 * then detaches the server database again.
 */
package com.pelmefen.abiviewersdk.catalog.sqlite.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableEntitlement
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableIssue
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableIssueAdditionalProperties
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableMagazine
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableMagazineAlias
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableMagazineEdition
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableMagazineSupplement
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TablePublisher
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableStoreProduct
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableStoreProductContent
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableIssue
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableIssueAdditionalProperties
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableMagazine
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableMagazineAlias
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableMagazineEdition
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableMagazineSupplement
import com.pelmefen.abiviewersdk.utils.sqlite.SQLiteHelper
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable
import java.io.File

/**
 * The catalog the app keeps: the tables of the server's catalog database (issue, magazine, ...,
 * store products) plus the app's own ones (publisher, entitlements).
 */
internal class SQLiteOpenHelperCatalogLocal(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // Creates every table, the server-mirrored ones first, from its SQLiteTable description.
        TABLES.forEach { db.execSQL(SQLiteHelper.generateCreateTableSQL(it)) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Publisher and entitlement tables are dropped too, so every local row is lost before
        // onCreate rebuilds empty tables.
        TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS ${it.name}") }
        onCreate(db)
    }

    /**
     * Replaces the catalog tables with those of a catalog database sent by the server, in one
     * transaction. Returns false (and keeps the old catalog) when the file can't be read.
     */
    fun importServerCatalog(serverDatabase: File): Boolean {
        // Opening the writable database creates it through onCreate on first use.
        val db = writableDatabase
        // SQLite refuses ATTACH inside a transaction, so the attach comes before beginTransaction;
        // the file path is bound as an argument.
        db.execSQL("ATTACH DATABASE ? AS server", arrayOf(serverDatabase.absolutePath))
        try {
            db.beginTransaction()
            try {
                // Only the local table's column names are copied, so the server table must have
                // columns with those names; any extra server columns are ignored. For local
                // columns id and name, the insert reads "INSERT INTO <local> (id,name) SELECT
                // id,name FROM server.<server>".
                SERVER_TABLES.forEach { (local, server) ->
                    val columns = local.columnList.joinToString(",") { it.columnName }
                    // Old rows are cleared first, so the table ends up holding exactly the
                    // server's rows, with no clashing keys.
                    db.execSQL("DELETE FROM ${local.name}")
                    db.execSQL("INSERT INTO ${local.name} ($columns) SELECT $columns FROM server.${server.name}")
                }
                db.setTransactionSuccessful()
                return true
            } catch (e: Exception) {
                // A failing statement skips setTransactionSuccessful, so endTransaction rolls
                // every table back and the old catalog stays.
                return false
            } finally {
                db.endTransaction()
            }
        } finally {
            // The detach runs on every exit path, so a later import can attach under the same
            // alias again.
            db.execSQL("DETACH DATABASE server")
        }
    }

    companion object {
        private const val DATABASE_NAME = "catalog_local.sqlite"
        /**
         * Raising this wipes the whole database through onUpgrade.
         */
        private const val DATABASE_VERSION = 1

        /** Local table and the server table it is filled from. */
        private val SERVER_TABLES: List<Pair<SQLiteTable, SQLiteTable>> = listOf(
            TableMagazine() to STableMagazine(),
            TableMagazineAlias() to STableMagazineAlias(),
            TableMagazineEdition() to STableMagazineEdition(),
            TableMagazineSupplement() to STableMagazineSupplement(),
            TableIssue() to STableIssue(),
            TableIssueAdditionalProperties() to STableIssueAdditionalProperties(),
            // The store products of the requested platform come in the local tables' form.
            TableStoreProduct() to TableStoreProduct(),
            TableStoreProductContent() to TableStoreProductContent()
        )

        /**
         * Local-only tables are created and dropped with the rest but never touched by an import.
         */
        private val TABLES: List<SQLiteTable> = SERVER_TABLES.map { it.first } + listOf(TablePublisher(), TableEntitlement())
    }
}
