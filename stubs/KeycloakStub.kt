// Stand-in for Keycloak (a sign-in service, not rebuilt here): one realm, one client and one user,
// with the auth, token, certs and logout endpoints of OpenID Connect, real RS256 tokens, PKCE
// checked, and a back-channel logout_token POST when a session ends.
package stubs

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class KeycloakStub(
    private val port: Int,
    private val realm: String = "norviria",
    private val clientId: String = "desktop-app",
    private val email: String = "ada@example.com",
    private val name: String = "Ada Lovelace",
    private val backchannelUrl: String = "http://localhost:8889/backchannel-logout"
) {
    private class Pending(val challenge: String, val redirectUri: String, val sid: String)

    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val algorithm = Algorithm.RSA256(keys.public as RSAPublicKey, keys.private as RSAPrivateKey)
    val kid = UUID.randomUUID().toString()
    val issuer = "http://localhost:$port/realms/$realm"
    private val codes = ConcurrentHashMap<String, Pending>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val liveSessions = ConcurrentHashMap.newKeySet<String>()

    /** A signed token of the user's session [sid]; [issuer] and [expiresInSeconds] may be set. */
    fun token(sid: String, type: String, issuer: String = this.issuer, expiresInSeconds: Long = 300): String =
        JWT.create().withKeyId(kid).withIssuer(issuer).withAudience(clientId).withSubject(email)
            .withClaim("sid", sid).withClaim("typ", type).withClaim("email", email).withClaim("name", name)
            .withJWTId(UUID.randomUUID().toString()).withIssuedAt(Date())
            .withExpiresAt(Date(System.currentTimeMillis() + expiresInSeconds * 1000))
            .sign(algorithm)

    private fun tokens(sid: String): String {
        val refresh = token(sid, "Refresh", expiresInSeconds = 1800)
        refreshTokens[refresh] = sid
        return buildJsonObject {
            put("access_token", token(sid, "Bearer"))
            put("refresh_token", refresh)
            put("id_token", token(sid, "ID"))
            put("token_type", "Bearer")
            put("expires_in", 300)
        }.toString()
    }

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun unsigned(n: java.math.BigInteger) = n.toByteArray().let { if (it[0] == 0.toByte()) it.drop(1).toByteArray() else it }

    fun start(): EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "localhost") {
        routing {
            route("/realms/$realm/protocol/openid-connect") {
                get("auth") {
                    val q = call.request.queryParameters
                    // Any redirect_uri is accepted here. Keycloak instead checks it against the
                    // client's registered redirect URIs and refuses one that does not match.
                    val redirect = URLBuilder(q["redirect_uri"]!!)
                    when {
                        // An unknown client is redirected back with an error here. Keycloak shows
                        // its own error page and does not redirect.
                        q["client_id"] != clientId -> {
                            redirect.parameters.append("error", "unauthorized_client")
                            redirect.parameters.append("error_description", "Client not found: ${q["client_id"]}")
                        }
                        q["code_challenge_method"] != "S256" || q["code_challenge"] == null -> {
                            redirect.parameters.append("error", "invalid_request")
                            redirect.parameters.append("error_description", "Missing S256 code_challenge")
                        }
                        else -> {
                            // A code is issued at once, with no sign-in page. Keycloak asks the
                            // user to sign in unless a session already exists.
                            val sid = UUID.randomUUID().toString()
                            val code = UUID.randomUUID().toString()
                            liveSessions += sid
                            codes[code] = Pending(q["code_challenge"]!!, q["redirect_uri"]!!, sid)
                            redirect.parameters.append("code", code)
                        }
                    }
                    q["state"]?.let { redirect.parameters.append("state", it) }
                    call.respondRedirect(redirect.buildString())
                }
                post("token") {
                    val form = call.receiveParameters()
                    val sid = when (form["grant_type"]) {
                        "authorization_code" -> codes.remove(form["code"] ?: "")?.takeIf {
                            val verifier = form["code_verifier"] ?: ""
                            it.redirectUri == form["redirect_uri"] &&
                                base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) == it.challenge
                        }?.sid
                        "refresh_token" -> refreshTokens[form["refresh_token"] ?: ""]
                        else -> null
                    }
                    if (sid == null || sid !in liveSessions || form["client_id"] != clientId) {
                        call.respondText("""{"error":"invalid_grant"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
                    } else {
                        call.respondText(tokens(sid), ContentType.Application.Json)
                    }
                }
                get("certs") {
                    val key = keys.public as RSAPublicKey
                    val jwk = buildJsonObject {
                        put("kid", kid)
                        put("kty", "RSA")
                        put("alg", "RS256")
                        put("use", "sig")
                        put("n", base64Url(unsigned(key.modulus)))
                        put("e", base64Url(unsigned(key.publicExponent)))
                    }
                    call.respondText(buildJsonObject { put("keys", JsonArray(listOf(jwk))) }.toString(), ContentType.Application.Json)
                }
                post("logout") {
                    val hint = call.receiveParameters()["id_token_hint"] ?: ""
                    val sid = try {
                        JWT.require(algorithm).withIssuer(issuer).build().verify(hint).getClaim("sid").asString()
                    } catch (e: Exception) {
                        null
                    }
                    if (sid == null || !liveSessions.remove(sid)) {
                        call.respondText("""{"error":"invalid_token"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
                        return@post
                    }
                    val logoutToken = JWT.create().withKeyId(kid).withIssuer(issuer).withAudience(clientId)
                        .withSubject(email).withClaim("sid", sid).withIssuedAt(Date())
                        .withJWTId(UUID.randomUUID().toString())
                        .withClaim("events", mapOf("http://schemas.openid.net/event/backchannel-logout" to emptyMap<String, Any>()))
                        .sign(algorithm)
                    try {
                        HttpClient(io.ktor.client.engine.cio.CIO).use {
                            // The back-channel logout always goes to this one URL. Keycloak uses
                            // the address configured for the client.
                            it.submitForm(backchannelUrl, Parameters.build { append("logout_token", logoutToken) })
                        }
                    } catch (e: Exception) {
                        println("Back-channel logout to $backchannelUrl failed: ${e.message}")
                    }
                    call.respondText("", status = HttpStatusCode.OK)
                }
            }
        }
    }.start(wait = false)
}

/** Arguments: port [realm [client id [user's email [user's name [back-channel logout URL]]]]]. */
fun main(args: Array<String>) {
    KeycloakStub(
        args[0].toInt(), args.getOrElse(1) { "norviria" }, args.getOrElse(2) { "desktop-app" },
        args.getOrElse(3) { "ada@example.com" }, args.getOrElse(4) { "Ada Lovelace" },
        args.getOrElse(5) { "http://localhost:8889/backchannel-logout" }
    ).start()
    Thread.currentThread().join()
}
