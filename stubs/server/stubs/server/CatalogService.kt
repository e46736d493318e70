// STAND-IN for the viewer web services' catalog, built from data/catalog.json:
// <base>/catalog?app_id=..&platform=..&level=.. answers the catalog database (an SQLite file with the tables
// catalog/sqlite/server describes, plus the platform's store products in the local tables' form), each issue
// published days_ago days before the day it is served; <base>/catalog/cover/<issueId>?size=N answers a plain
// PNG cover in the edition's colour.
package stubs.server

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableStoreProduct
import com.pelmefen.abiviewersdk.catalog.sqlite.local.table.TableStoreProductContent
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableIssue
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableIssueAdditionalProperties
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableMagazine
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableMagazineAlias
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableMagazineEdition
import com.pelmefen.abiviewersdk.catalog.sqlite.server.STableMagazineSupplement
import com.pelmefen.abiviewersdk.utils.sqlite.SQLiteHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Answers HTTP requests from catalog.json, which is read again on every request, so edits to it
 * show on the next call. A /catalog request whose app_id matches gets a freshly built SQLite file
 * with the server tables. Store product rows are added, for each issue with a non-empty sku, only
 * when platform is android. Each issue is dated days_ago days before today, at 06:00 local time. A
 * /catalog/cover/<issueId> request gets a one-colour PNG in its edition's colour: size is clamped
 * to 50–600 (300 if missing or not a number), and the height is four thirds of the width. Anything
 * else, including a wrong app_id or an unknown issue, gets 404.
 */
object CatalogService : HttpHandler {

    private const val PLATFORM = "android"
    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxx")

    private fun data() = JSONObject(File(StubServer.dataDir, "catalog.json").readText())

    override fun handle(exchange: HttpExchange) {
        val data = data()
        val path = exchange.requestURI.path
        val query = exchange.query()
        when {
            path.endsWith("/catalog") && query["app_id"] == data.getString("app_id") ->
                exchange.respond(200, database(data, query["platform"] == PLATFORM), "application/x-sqlite3")
            path.contains("/catalog/cover/") -> cover(data, path.substringAfterLast('/'), query["size"]?.toIntOrNull() ?: 300)
                ?.let { exchange.respond(200, it, "image/png") } ?: exchange.respond(404, "no such issue")
            else -> exchange.respond(404, "not found")
        }
    }

    private fun database(data: JSONObject, withStoreProducts: Boolean): ByteArray {
        val file = File.createTempFile("stub-catalog", ".sqlite")
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(STableMagazine(), STableMagazineAlias(), STableMagazineEdition(), STableMagazineSupplement(), STableIssue(),
                STableIssueAdditionalProperties(), TableStoreProduct(), TableStoreProductContent())
                .forEach { db.execSQL(SQLiteHelper.generateCreateTableSQL(it)) }
            fun insert(table: String, vararg values: Pair<String, Any?>) = db.insertOrThrow(table, null, ContentValues().apply {
                values.forEach { (k, v) -> when (v) { null -> putNull(k); is Boolean -> put(k, v); is Int -> put(k, v); else -> put(k, v.toString()) } }
            })
            val languages = HashMap<String, String>()
            data.getJSONArray("magazines").objects().forEach { m ->
                val id = m.getString("id")
                languages[id] = m.getString("default_language")
                insert(STableMagazine._TABLE_NAME, "id" to id, "publisher_id" to m.getString("publisher_id"), "name" to m.getString("name"),
                    "default_language" to languages[id])
                m.optJSONArray("aliases")?.objects()?.forEach {
                    insert(STableMagazineAlias._TABLE_NAME, "magazine_id" to id, "alias" to it.getString("alias"), "context" to it.getString("context"))
                }
                m.getJSONArray("editions").objects().forEach {
                    insert(STableMagazineEdition._TABLE_NAME, "id" to it.getString("id"), "magazine_id" to id, "name" to it.getString("name"),
                        "default_language" to languages[id], "position" to it.getInt("position"))
                }
                if (m.has("supplement_of")) insert(STableMagazineSupplement._TABLE_NAME, "parent_magazine_id" to m.getString("supplement_of"), "supplement_magazine_id" to id)
            }
            val now = LocalDate.now()
            data.getJSONArray("issues").objects().forEach { i ->
                val id = i.getString("id")
                val date = now.minusDays(i.getLong("days_ago")).atTime(LocalTime.of(6, 0)).atZone(ZoneId.systemDefault())
                insert(STableIssue._TABLE_NAME, "id" to id, "magazine_id" to i.getString("magazine_id"),
                    "magazine_edition_id" to i.getString("magazine_edition_id"), "year" to date.year, "number" to i.getString("number"),
                    "label" to i.optString("label").ifEmpty { null }, "teaser" to i.getString("teaser"),
                    "language" to languages[i.getString("magazine_id")], "publication_date" to dateFormat.format(date), "publication_timespan" to 1,
                    "summary" to i.getBoolean("summary"), "preview" to false, "free" to i.getBoolean("free"),
                    "published" to i.getBoolean("published"), "latest_export" to dateFormat.format(date))
                val sku = i.optString("sku")
                if (withStoreProducts && sku.isNotEmpty()) {
                    insert(TableStoreProduct._TABLE_NAME, "sku" to sku, "store" to "playstore", "type" to "inapp",
                        "description" to id, "special_offer" to false, "active" to true)
                    insert(TableStoreProductContent._TABLE_NAME, "store_product_sku" to sku, "store" to "playstore", "platform" to PLATFORM,
                        "content_id" to id, "content_type" to "issue", "supplement" to false)
                }
            }
        }
        return file.readBytes().also { file.delete() }
    }

    private fun cover(data: JSONObject, issueId: String, size: Int): ByteArray? {
        val editionId = data.getJSONArray("issues").objects().firstOrNull { it.getString("id") == issueId }
            ?.getString("magazine_edition_id") ?: return null
        val color = data.getJSONArray("magazines").objects().flatMap { it.getJSONArray("editions").objects() }
            .first { it.getString("id") == editionId }.getString("color")
        val width = size.coerceIn(50, 600)
        val bitmap = Bitmap.createBitmap(width, width * 4 / 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.parseColor(color)) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun org.json.JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
