// STAND-IN: replaces the viewer web services' issue content, <base>/content/<issueId>/<path> with the paths of
// an issue's directory on the device: issue.sqlite (the issue descriptor), pages/<pageId>.pdf,
// thumbs/<pageId>.jpg, stories/<storyId>.html, search_index.sqlite.gz and extras/<extraId>/<fileName>. Every
// issue gets the content of data/issue (issue.json and the files beside it); each file is served only with
// the access values EntitlementsService issued for that issue.
package stubs.server

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.table.STablePageTextContent
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.table.STableStoryTextContent
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableArea
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItem
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItemPage
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItemStory
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STablePage
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableStory
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableStoryPage
import com.pelmefen.abiviewersdk.utils.sqlite.SQLiteHelper
import com.pelmefen.abiviewersdk.utils.sqlite.models.SQLiteTable
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream

object IssueContentService : HttpHandler {

    const val PREFIX = "/vp3ws/v3/content/"
    private val dir = File(StubServer.dataDir, "issue")
    private val content = JSONObject(File(dir, "issue.json").readText())
    private val databases = ConcurrentHashMap<String, ByteArray>()

    override fun handle(exchange: HttpExchange) {
        val issueId = exchange.requestURI.path.removePrefix(PREFIX).substringBefore('/')
        val path = exchange.requestURI.path.removePrefix(PREFIX).substringAfter('/', "")
        val headers = exchange.requestHeaders
        if (!EntitlementsService.allows(issueId, headers.getFirst("Key-Pair-Id"), headers.getFirst("Policy"), headers.getFirst("Signature"))) {
            return exchange.respond(403, "access denied")
        }
        val body = fileOf(issueId, path.split('/')) ?: return exchange.respond(404, "not found")
        exchange.respond(200, body)
    }

    private fun fileOf(issueId: String, path: List<String>): ByteArray? = when {
        path == listOf("issue.sqlite") -> databases.computeIfAbsent(issueId) {
            database(issueId, listOf(STablePage(), STableStory(), STableStoryPage(), STableArea(), STableExtraContent(),
                STableIndexItem(), STableIndexItemPage(), STableIndexItemStory()))
        }
        path == listOf("search_index.sqlite.gz") -> ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write(database(issueId, listOf(STablePageTextContent(), STableStoryTextContent()))) }
        }.toByteArray()
        path.size != 2 && path.firstOrNull() != "extras" -> null
        path[0] == "pages" && path[1].endsWith(".pdf") && has("page", path[1].removeSuffix(".pdf")) -> File(dir, "page.pdf").readBytes()
        path[0] == "thumbs" && path[1].endsWith(".jpg") && has("page", path[1].removeSuffix(".jpg")) -> File(dir, "thumb.png").readBytes()
        path[0] == "stories" && path[1].endsWith(".html") -> story(path[1].removeSuffix(".html"))
        path[0] == "extras" && path.size == 3 && rows("extra_content").any { it.getString("id") == path[1] &&
                it.getString("definition").contains("\"${path[2]}\"") } -> File(dir, path[2]).readBytes()
        else -> null
    }

    private fun rows(table: String) = content.getJSONArray(table).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }

    private fun has(table: String, id: String) = rows(table).any { it.getString("id") == id }

    private fun story(id: String): ByteArray? {
        val story = rows("story").firstOrNull { it.getString("id") == id } ?: return null
        val text = rows("story_text_content").first { it.getString("story_id") == id }.getString("text_content")
        return ("<h1>${story.getString("heading")}</h1><h2>${story.getString("subheading")}</h2>" +
                "<p><i>${story.getString("byline")}</i></p><p>$text</p>").toByteArray()
    }

    /** A database file of [tables] (created as the app's table classes describe them) with the rows of issue.json. */
    private fun database(issueId: String, tables: List<SQLiteTable>): ByteArray {
        val file = File.createTempFile("issue", ".sqlite")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            tables.forEach { table ->
                db.execSQL(SQLiteHelper.generateCreateTableSQL(table.name, table.columnList))
                rows(table.name).forEach { row ->
                    val values = ContentValues()
                    row.keys().forEach { values.put(it, row.get(it).toString()) }
                    if (table.columnList.any { it.columnName == "issue_id" }) values.put("issue_id", issueId)
                    db.insertOrThrow(table.name, null, values)
                }
            }
        }
        return file.readBytes().also { File("${file.path}-journal").delete(); file.delete() }
    }
}
