/*
 * Runs a small local HTTP server that receives Keycloak's back-channel logout POST and passes the
 * session id inside its logout_token to a callback. It also ends a session at Keycloak's
 * end-session endpoint. The handler reads onLogout each time a request arrives, so setOnLogout
 * works whether it is called before or after start. start holds the port until stop releases it.
 * logoutFromKeycloak uses its own HTTP client and does not need the server to be running.
 */
package unnamed

import com.auth0.jwt.JWT
import com.auth0.jwt.exceptions.JWTDecodeException
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.IOException
import uk.co.norviria.common.log.Log

/**
 * Takes Keycloak's back-channel logout (a POST with a `logout_token` JWT) on localhost:[port][path]
 * and hands the token's session id (`sid`) to the callback; also ends a session at Keycloak.
 */
class BackchannelLogoutServer(private val port: Int, private val path: String) {
    /**
     * Defaults to a no-op, so a valid POST that arrives before setOnLogout is still answered 200,
     * with nothing notified.
     */
    private var onLogout: (String) -> Unit = {}
    /**
     * Null before start and after stop, so calling stop twice, or without start, does nothing.
     */
    private var server: EmbeddedServer<*, *>? = null

    fun setOnLogout(f: (String) -> Unit) {
        onLogout = f
    }

    fun start() {
        // Binds only to localhost. With start(wait = false) the call returns as soon as the server
        // is started instead of blocking.
        server = embeddedServer(CIO, port = port, host = "localhost") {
            routing {
                post(path) {
                    // A missing form field gives a null token, which takes the same 400 path as an
                    // unreadable token.
                    val token = call.receiveParameters()["logout_token"]
                    val sid = try {
                        // JWT.decode only parses the token. A token with no sid claim, or a
                        // non-string sid, makes asString return null, and that also leads to 400.
                        token?.let { JWT.decode(it).getClaim("sid").asString() }
                    } catch (e: JWTDecodeException) {
                        null
                    }
                    if (sid == null) {
                        Log.w("Back-channel logout without a readable logout_token")
                        call.respond(HttpStatusCode.BadRequest)
                    } else {
                        Log.info("Back-channel logout of session $sid")
                        // The callback runs inside the request, before the 200 is sent, so the
                        // sender sees the status only after the callback returns.
                        onLogout(sid)
                        call.respond(HttpStatusCode.OK)
                    }
                }
            }
        }.start(wait = false)
    }

    fun stop() {
        // Waits up to 500 ms for requests in progress and forces shutdown after 1000 ms. The
        // reference is then cleared so start can bind again.
        server?.stop(500, 1000)
        server = null
    }

    /**
     * Ends the session of [idToken] at Keycloak's end-session endpoint; throws IOException when
     * Keycloak refuses.
     */
    suspend fun logoutFromKeycloak(
        idToken: String,
        clientId: String,
        redirectUri: String,
        keycloakUrl: String,
        realm: String
    ) {
        // A fresh CIO client is made for each call, and use closes it even when the request or the
        // status check throws.
        HttpClient(io.ktor.client.engine.cio.CIO).use { client ->
            val response = client.submitForm(
                url = "$keycloakUrl/realms/$realm/protocol/openid-connect/logout",
                formParameters = Parameters.build {
                    append("id_token_hint", idToken)
                    append("client_id", clientId)
                    // The parameter is left out entirely when it is empty, rather than sent blank.
                    if (redirectUri.isNotEmpty()) append("post_logout_redirect_uri", redirectUri)
                }
            )
            if (!response.status.isSuccess()) {
                // The response body goes into the message so Keycloak's error text reaches whoever
                // catches the exception.
                throw IOException("Logout failed with status ${response.status.value}: ${response.bodyAsText()}")
            }
        }
    }
}
