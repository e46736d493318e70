// STAND-IN: replaces the viewer's push registration service, GET /pn/<appId>/token?platform=..&token=..: it keeps
// each token it receives and answers success when the request names a platform and a token.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.CopyOnWriteArrayList

object PushService : HttpHandler {

    /** The registrations received, as "appId/platform/token". */
    val registrations = CopyOnWriteArrayList<String>()

    override fun handle(exchange: HttpExchange) {
        val appId = Regex("/pn/([^/]+)/token").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            ?: return exchange.respond(404, "not found")
        val query = exchange.query()
        val platform = query["platform"].orEmpty()
        val token = query["token"].orEmpty()
        if (platform.isEmpty() || token.isEmpty()) return exchange.respond(400, "platform and token required")
        registrations += "$appId/$platform/$token"
        exchange.respond(200, "{\"result\":0}", "application/json")
    }
}
