// STAND-IN: replaces the sign-in service (the OpenID Connect tenant at com_auth0_domain) that the Auth0 SDK
// calls for web login and logout. /authorize signs in the one user of data/signin.json and redirects to the
// app's callback; /oauth/token gives an RS256-signed id token and a refresh token; /.well-known/jwks.json serves
// the signing key; /v2/logout redirects back. Other stand-ins check id tokens with subjectOf.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Issues and checks tokens for the one user in signin.json, using a key pair made anew at each
 * start, so a token from an earlier run fails subjectOf.
 */
object SignInService : HttpHandler {

    private const val ISSUER = "https://login.newspaper.example/"
    private const val KEY_ID = "stub-key"
    private val data = JSONObject(File(StubServer.dataDir, "signin.json").readText())
    private val clientId = data.getString("clientId")
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val publicKey = keys.public as RSAPublicKey
    /** Codes given by /authorize, each with the nonce of its request; a code is good for one exchange. */
    private val codes = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    override fun handle(exchange: HttpExchange) {
        val query = exchange.query()
        when (exchange.requestURI.path) {
            "/authorize" -> if (query["client_id"] != clientId) exchange.respond(400, "unknown client") else {
                // Unlike a real tenant, no login page is shown and redirect_uri is not checked
                // against allowed callbacks; any request with the right client_id gets a code.
                val code = UUID.randomUUID().toString()
                codes[code] = query["nonce"] ?: ""
                exchange.redirect("${query["redirect_uri"]}?code=$code&state=${URLEncoder.encode(query["state"], "UTF-8")}")
            }
            "/oauth/token" -> token(exchange, JSONObject(exchange.requestBody.readBytes().decodeToString()))
            "/.well-known/jwks.json" -> exchange.respondJson(JSONObject().put("keys", JSONArray().put(JSONObject()
                .put("kty", "RSA").put("use", "sig").put("alg", "RS256").put("kid", KEY_ID)
                .put("n", b64(publicKey.modulus)).put("e", b64(publicKey.publicExponent)))))
            "/v2/logout" -> exchange.redirect(query["returnTo"] ?: "")
            else -> exchange.respond(404, "not found")
        }
    }

    private fun token(exchange: HttpExchange, body: JSONObject) {
        // The PKCE code_verifier the Auth0 SDK sends is ignored, while a real tenant rejects a
        // code whose verifier does not match.
        val nonce = when (body.optString("grant_type")) {
            "authorization_code" -> codes.remove(body.optString("code"))
            "refresh_token" -> if (refreshTokens.contains(body.optString("refresh_token"))) "" else null
            else -> null
        }
        if (nonce == null || body.optString("client_id") != clientId) {
            return exchange.respondJson(JSONObject().put("error", "invalid_grant").put("error_description", "Invalid authorization code"), 403)
        }
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject(data.getJSONObject("user").toString())
            .put("iss", ISSUER).put("aud", clientId).put("iat", now).put("exp", now + 36000)
        if (nonce.isNotEmpty()) claims.put("nonce", nonce)
        val result = JSONObject().put("id_token", sign(claims)).put("access_token", UUID.randomUUID().toString())
            .put("token_type", "Bearer").put("expires_in", 86400).put("scope", "openid profile offline_access")
        if (body.optString("grant_type") == "authorization_code") {
            result.put("refresh_token", UUID.randomUUID().toString().also { refreshTokens.add(it) })
        }
        exchange.respondJson(result)
    }

    /** The subject of [idToken], or null unless its signature, issuer, audience and expiry check out. */
    fun subjectOf(idToken: String?): String? {
        val parts = idToken?.split('.')?.takeIf { it.size == 3 } ?: return null
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update("${parts[0]}.${parts[1]}".toByteArray()) }
        val signed = runCatching { verifier.verify(Base64.getUrlDecoder().decode(parts[2])) }.getOrDefault(false)
        val claims = runCatching { JSONObject(Base64.getUrlDecoder().decode(parts[1]).decodeToString()) }.getOrNull()
        return claims?.takeIf { signed && it.optString("iss") == ISSUER && it.optString("aud") == clientId &&
            it.optLong("exp") > System.currentTimeMillis() / 1000 }?.optString("sub")
    }

    private fun sign(claims: JSONObject): String {
        val header = JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", KEY_ID)
        val content = "${b64(header.toString().toByteArray())}.${b64(claims.toString().toByteArray())}"
        val signer = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(content.toByteArray()) }
        return "$content.${b64(signer.sign())}"
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun b64(number: BigInteger) = b64(number.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())

    private fun HttpExchange.redirect(location: String) {
        responseHeaders.set("Location", location)
        respond(302, "")
    }

    private fun HttpExchange.respondJson(json: JSONObject, code: Int = 200) = respond(code, json.toString(), "application/json")
}
