/*
 * Tests KeycloakOAuthClient end to end against one KeycloakStub on a free port. The flows covered
 * are login through the redirect, refresh, logout with Keycloak's back-channel callback, and the
 * error kinds of validateToken. Each client gets its own redirect port. The two tests that start
 * the back-channel receiver also depend on the address KeycloakStub posts to by default.
 */
package unnamed

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import freePort
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import stubs.KeycloakStub
import uk.co.norviria.auth.TokenResponse
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Date
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** One Keycloak stand-in for the whole run: JwkProviderHolder keeps the first certs URL it is given. */
object Keycloak {
    /**
     * A Kotlin object is set up on first access, so the stub starts when the first test touches
     * Keycloak and runs until the JVM exits.
     */
    val port = freePort()
    val stub = KeycloakStub(port).also { it.start() }
    val url = "http://localhost:$port"

    /**
     * Each client gets its own free redirect port, so tests do not clash over the callback server.
     */
    fun client(clientId: String = "desktop-app") =
        KeycloakOAuthClient(OAuthConfig(url, "norviria", clientId, freePort()))
}

class KeycloakOAuthClientTest {
    @Test
    fun `login signs the user in through the browser and validates the token`() = runBlocking {
        // The stub redirects with a code without asking for credentials, so login completes with
        // no user input.
        val login = Keycloak.client().login()
        assertTrue(login.validationResult.isValid, login.validationResult.error)
        assertEquals("ada@example.com", login.email)
        assertEquals("Ada Lovelace", login.name)
        assertTrue(login.token!!.refreshToken.isNotEmpty() && login.token!!.idToken.isNotEmpty())
    }

    @Test
    fun `login with a client Keycloak does not know throws the error`() = runBlocking {
        // The stub answers an unknown client_id with an unauthorized_client redirect. The test
        // expects login to raise that as an IOException.
        val e = assertFailsWith<IOException> { Keycloak.client("no-such-client").login() }
        assertContains(e.message!!, "unauthorized_client")
    }

    @Test
    fun `refreshToken gives a new valid login`() = runBlocking {
        val client = Keycloak.client()
        val login = client.login()
        val refreshed = client.refreshToken(login.token!!.refreshToken)!!
        assertTrue(refreshed.validationResult.isValid)
        // The stub gives each token a random jti, so a refreshed access token differs even when
        // issued in the same second.
        assertNotEquals(login.token!!.accessToken, refreshed.token!!.accessToken)
    }

    @Test
    fun `logout ends the session at Keycloak, which calls the back-channel logout, and refresh then gives null`() = runBlocking {
        val client = Keycloak.client()
        val login = client.login()
        // The id token's sid is what the back-channel logout must report.
        val sid = JWT.decode(login.token!!.idToken).getClaim("sid").asString()
        val loggedOut = mutableListOf<String>()
        client.startBackchannelLogout { loggedOut += it }
        try {
            client.logout(login.token!!.idToken)
        } finally {
            // The receiver is stopped in finally, so its port is freed for the next test even if
            // logout throws.
            client.stopBackchannelLogout()
        }
        // The stub sends the back-channel POST before answering the logout, so the sid is already
        // recorded when logout returns.
        assertEquals(listOf(sid), loggedOut)
        // Logout removed the session in the stub, so refreshing with the old refresh token fails
        // and refreshToken gives null.
        assertNull(client.refreshToken(login.token!!.refreshToken))
    }

    @Test
    fun `a back-channel logout without logout_token gets 400`() = runBlocking {
        val client = Keycloak.client()
        client.startBackchannelLogout { error("called without a token") }
        try {
            val status = HttpClient(io.ktor.client.engine.cio.CIO).use {
                // This is the stub's default back-channel address, so the client's receiver is
                // expected to listen there. A form without logout_token must get 400, and the
                // callback, which would throw, must not run.
                it.submitForm("http://localhost:8889/backchannel-logout", Parameters.build { append("other", "x") }).status
            }
            assertEquals(HttpStatusCode.BadRequest, status)
        } finally {
            client.stopBackchannelLogout()
        }
    }

    @Test
    fun `validateToken tells malformed, expired, badly signed and foreign-issuer tokens`() {
        val client = Keycloak.client()
        fun kind(token: String) = client.validateToken(TokenResponse(token)).validationResult.errorKind

        // An empty string and a non-JWT string are both reported as MALFORMED.
        assertEquals(TokenErrorKind.MALFORMED, kind(""))
        assertEquals(TokenErrorKind.MALFORMED, kind("not a jwt"))
        // The token expired 60 seconds ago but is otherwise correct.
        assertEquals(TokenErrorKind.EXPIRED, kind(Keycloak.stub.token("s", "Bearer", expiresInSeconds = -60)))
        assertEquals(TokenErrorKind.INVALID_ISSUER, kind(Keycloak.stub.token("s", "Bearer", issuer = "http://elsewhere/realms/x")))
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // This token has the right kid and issuer but is signed with a different key, so only the
        // signature check can reject it.
        val forged = JWT.create().withKeyId(Keycloak.stub.kid).withIssuer(Keycloak.stub.issuer)
            .withExpiresAt(Date(System.currentTimeMillis() + 60_000))
            .sign(Algorithm.RSA256(other.public as RSAPublicKey, other.private as RSAPrivateKey))
        assertEquals(TokenErrorKind.INVALID_SIGNATURE, kind(forged))
        // A kid the certs endpoint does not list, with no issuer, falls into the OTHER kind.
        assertEquals(TokenErrorKind.OTHER, kind(JWT.create().withKeyId("unknown").withExpiresAt(Date(System.currentTimeMillis() + 60_000))
            .sign(Algorithm.RSA256(other.public as RSAPublicKey, other.private as RSAPrivateKey))))
    }
}
