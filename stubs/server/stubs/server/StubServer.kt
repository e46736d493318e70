// STAND-IN: one HTTPS server on this machine that answers, from the data files in stubs/server/data, in place of
// the services the app calls: the viewer web services (catalog, issue content, push registration), the CRM's
// entitlements service and the sign-in service. The JVM setting -Djdk.net.hosts.file=stubs/server/hosts points
// their configured hosts at 127.0.0.1, and -Djavax.net.ssl.trustStore=stubs/server/stub.p12 trusts its certificate.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {

    val dataDir = File("stubs/server/data")
    private val password = "stubpass".toCharArray()
    private var server: HttpsServer? = null

    /** Each service's handler, by the path prefix of its configured base URL. */
    private val routes: List<Pair<String, HttpHandler>> = listOf(
        "/vp3ws/v3/catalog" to CatalogService,
        "/pn/" to PushService,
        IssueContentService.PREFIX to IssueContentService, "/api/authorizations/is-authorized-web" to EntitlementsService,
        "/authorize" to SignInService, "/oauth/token" to SignInService, "/.well-known/jwks.json" to SignInService, "/v2/logout" to SignInService,
    )

    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12").apply { File("stubs/server/stub.p12").inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        // Listens where the hosts file points the services' hosts.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("cdn.viewer.example"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                try {
                    val path = exchange.requestURI.path
                    val route = routes.firstOrNull { path.startsWith(it.first) }
                    if (route == null) exchange.respond(404, "not found") else route.second.handle(exchange)
                } catch (e: Exception) {
                    e.printStackTrace()
                    exchange.respond(500, e.toString())
                } finally {
                    exchange.close()
                }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
    }
}

fun HttpExchange.respond(code: Int, body: ByteArray, contentType: String = "application/octet-stream") {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

fun HttpExchange.respond(code: Int, text: String, contentType: String = "text/plain; charset=utf-8") =
    respond(code, text.toByteArray(), contentType)

/** The query's parameters, decoded; a repeated name keeps its last value. */
fun HttpExchange.query(): Map<String, String> = (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
    .associate { it.substringBefore('=').let { k -> URLDecoder.decode(k, "UTF-8") } to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
