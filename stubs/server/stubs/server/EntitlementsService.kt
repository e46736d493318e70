// STAND-IN: replaces the CRM's entitlements service (POST authorizations/is-authorized-web) that
// EntitlementsManager.getItemAccess asks for access to an issue. It answers as a store nobody has paid: for
// a good id token of the sign-in stand-in, a free issue of data/catalog.json is authorized with access
// values (Key-Pair-Id, Policy, Signature) that IssueContentService then asks for; any other issue is refused
// unless a test put the user's subject in paidUsers.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONObject
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object EntitlementsService : HttpHandler {

    private const val KEY_PAIR_ID = "STANDINKEYPAIR"

    /** Subjects of users who have paid every issue; only tests add to it. */
    val paidUsers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Each issued Signature with the issue id, Key-Pair-Id and Policy it goes with. */
    private val issued = ConcurrentHashMap<String, List<String>>()

    private val free: Map<String, Boolean> = JSONObject(File(StubServer.dataDir, "catalog.json").readText()).getJSONArray("issues")
        .let { issues -> (0 until issues.length()).map { issues.getJSONObject(it) } }.associate { it.getString("id") to it.optBoolean("free") }

    override fun handle(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val subject = SignInService.subjectOf(request.optString("accessToken"))
            ?: return exchange.respond(401, "{\"authorized\":false}", "application/json")
        val issueId = request.optString("issue")
        val answer = JSONObject().put("authorized", false)
        if (free[issueId] == true || (free.containsKey(issueId) && subject in paidUsers)) {
            val policy = Base64.getEncoder().encodeToString("{\"Resource\":\"content/$issueId/*\"}".toByteArray())
            val signature = UUID.randomUUID().toString()
            issued[signature] = listOf(issueId, KEY_PAIR_ID, policy)
            answer.put("authorized", true).put("Key-Pair-Id", KEY_PAIR_ID).put("Policy", policy).put("Signature", signature)
        }
        exchange.respond(200, answer.toString(), "application/json")
    }

    /** Whether these access values are ones issued for [issueId]. */
    fun allows(issueId: String, keyPairId: String?, policy: String?, signature: String?): Boolean =
        issued[signature] == listOf(issueId, keyPairId, policy)
}
