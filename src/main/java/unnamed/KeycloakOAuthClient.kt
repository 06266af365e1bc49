/*
 * Runs a desktop OAuth 2.0 authorization-code login with PKCE against a Keycloak realm, and also
 * refreshes, validates and logs out tokens. login() creates a verifier and its challenge, then
 * startRedirectServer starts a local callback server under loginMutex and opens the browser.
 * awaitAndStop waits on a channel for the code and resumes the suspended caller, and
 * exchangeCodeForToken posts the code and verifier to the token endpoint. The mutable server and
 * serverScope fields are shared by stopServer, startRedirectServer and awaitAndStop. Every token
 * response, from login or refresh, passes through validateToken, which checks expiry, signature
 * and issuer before building a KeycloakLogin.
 */
package unnamed

import io.ktor.server.engine.EmbeddedServer
import kotlin.Result
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import com.auth0.jwk.JwkException
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTDecodeException
import com.auth0.jwt.exceptions.JWTVerificationException
import com.auth0.jwt.exceptions.SignatureVerificationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.submitForm
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.awt.Desktop
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import uk.co.norviria.auth.TokenResponse
import uk.co.norviria.common.log.Log

class KeycloakOAuthClient(
    private val config: OAuthConfig
) {
    private val keycloakUrl = config.keycloakUrl
    private val realm = config.realm
    private val clientId = config.clientId
    private val redirectPort = config.redirectPort
    /**
     * Sent identically in the authorization URL and in the token request; its path is the same
     * string as callbackPath.
     */
    private val redirectUri = "http://localhost:$redirectPort/oauth/callback"
    val callbackPath = "/oauth/callback"

    // Mutex to enforce single-login semantics
    private val loginMutex = Mutex()

    // Backchannel logout RedirectServer
    private val logoutClient = BackchannelLogoutServer(8889, "/backchannel-logout")

    /**
     * Generate PKCE code verifier
     * 64 random bytes, base64url encoded without padding
     */
    fun generateCodeVerifier(): String {
        // A fresh SecureRandom per call; 64 bytes encode to 86 base64url characters without
        // padding, within the 43 to 128 characters PKCE allows.
        val secureRandom = SecureRandom()
        val bytes = ByteArray(64)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(bytes)
    }

    /**
     * Derive PKCE code challenge from code verifier
     * code_challenge = BASE64URL(SHA256(ASCII(code_verifier)))
     */
    fun deriveCodeChallenge(codeVerifier: String): String {
        // SHA-256 yields 32 bytes, which encode to 43 characters without padding; the server
        // recomputes this value from the verifier sent in exchangeCodeForToken, so both sides must
        // use this exact derivation.
        val bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(digest)
    }


    /**
     * Start the OAuth 2.0 Authorization Code flow with PKCE security
     * @return the validated login upon successful authentication
     * @throws IOException if authentication fails or is cancelled
     */
    suspend fun login(): KeycloakLogin {
        // Only the challenge goes into the browser URL; the verifier stays in this call and is
        // sent later in the token request.
        val codeVerifier = generateCodeVerifier()
        val codeChallenge = deriveCodeChallenge(codeVerifier)
        // Suspends until the callback delivers an authorization code, the ten-minute wait expires,
        // or setup fails; each failure surfaces here as an exception.
        val code = startRedirectServer(codeChallenge)
       return exchangeCodeForToken(code,codeVerifier)
    }

    /**
     * Stops the previous callback server and cancels its scope; a stop error is only logged, so a
     * stale server never blocks a new login.
     */
    private fun stopServer() {
        server?.let {
            try {
                it.stop(500, 1000)
                Log.i { "Stopped previous OAuth server" }
            } catch (e: Exception) {
                Log.i { "Error stopping previous server: ${e.message}" }
            }
        }

        // Cancel old server scope if it exists
        serverScope?.cancel()

        // Clearing both fields lets the next call see that there is nothing left to stop.
        server = null
        serverScope = null
    }

    private suspend fun startRedirectServer(codeChallenge: String): String {
        // The lock is held for the whole browser round trip, so a second concurrent login() waits
        // until the first has resumed instead of binding redirectPort twice.
        return loginMutex.withLock {
            stopServer()
            // The continuation is resumed by awaitAndStop, or by the catch block below if setup
            // throws.
            suspendCancellableCoroutine { continuation ->
                val resultChannel = Channel<Result<String>>(1)
                var localServer: EmbeddedServer<*, *>? = null
                // SupervisorJob keeps a failing child from cancelling the scope; this scope
                // belongs to this login and is cancelled on setup error or caller cancellation.
                val localServerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

                // Runs when the caller of login() is cancelled: cancelling the scope stops the
                // awaiting coroutine, and the server is stopped with a short grace period and
                // timeout.
                continuation.invokeOnCancellation {
                    localServerScope.cancel()
                    localServer?.stop(100, 500)
                }

                try {
                    // Binds to localhost only; the routes get the same channel that awaitAndStop
                    // reads, which is how the authorization code travels from the HTTP callback to
                    // the suspended login.
                    localServer = embeddedServer(CIO, port = redirectPort, host = "localhost") {
                        routing {
                            CallbackRouteInstaller(this@KeycloakOAuthClient, resultChannel).installRoutes(this)
                        }
                    }

                    // Store as current server
                    server = localServer
                    // Recorded so that stopServer in a later login can stop this server if it is
                    // still running.
                    serverScope = localServerScope

                    // wait = false returns immediately, so the browser can be opened while the
                    // server keeps listening.
                    localServer.start(wait = false)

                    Log.i { "OAuth redirect server started on http://localhost:$redirectPort$callbackPath" }

                    // Open browser
                    val authUrl = buildAuthorizationUrl(codeChallenge)
                    // Desktop.getDesktop throws UnsupportedOperationException where desktop
                    // browsing is unsupported; that lands in the catch below and fails the login.
                    Desktop.getDesktop().browse(URI.create(authUrl))

                    // Wait for the callback, then stop the server and resume
                    localServerScope.launch {
                        // Runs in the login's own scope, so it keeps going after this block
                        // returns and is cancelled together with that scope.
                        awaitAndStop(localServer, continuation, resultChannel)
                    }
                }
                catch (e: Exception) {
                    // Clean up on error
                    try {
                        // A stop failure is swallowed so that the original setup error is the one
                        // reported.
                        localServer?.stop(100, 500)
                    } catch (ex: Exception) {
                    }
                    server = null
                    serverScope = null
                    localServerScope.cancel()
                    // Resumes login() with the setup failure, for example the server failing to
                    // start.
                    continuation.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Builds the Keycloak authorization endpoint URL. Only redirectUri is URL-encoded; the
     * base64url challenge needs no encoding, and the spaces in the scope are written as %20.
     */
    fun buildAuthorizationUrl(codeChallenge: String): String {
        return buildString {
            append("$keycloakUrl/realms/$realm/protocol/openid-connect/auth?")
            append("client_id=$clientId&")
            append("redirect_uri=${java.net.URLEncoder.encode(redirectUri, "UTF-8")}&")
            append("response_type=code&")
            append("scope=openid%20profile%20email&")
            append("code_challenge=$codeChallenge&")
            append("code_challenge_method=S256")
        }
    }

    /**
     * Creates a new HttpClient for each exchange and closes it in finally, on success and on
     * failure alike.
     */
    private suspend fun exchangeCodeForToken(
        code: String,
        codeVerifier: String
    ): KeycloakLogin {
        val client = HttpClient(io.ktor.client.engine.cio.CIO) {
            configureHttpClient()
        }

        try {
            val response = client.submitForm(

                url = "$keycloakUrl/realms/$realm/protocol/openid-connect/token",
                formParameters = Parameters.build {
                    append("grant_type", "authorization_code")
                    append("client_id", clientId)
                    append("code", code)
                    append("redirect_uri", redirectUri)
                    append("code_verifier", codeVerifier)
                }
            )

            // A non-2xx reply becomes an IOException carrying the status code and the raw body
            // text.
            if (!response.status.isSuccess()) {
                val errorBody = response.body<String>()
                throw IOException("Token request failed with status ${response.status.value}: $errorBody")
            }

            val tokenResponse: TokenResponse = response.body()
            // A token that fails validation is turned into an IOException, so this method returns
            // only logins whose validationResult is valid.
            return validateToken(tokenResponse).also { keycloakLogin->
                if (!keycloakLogin.validationResult.isValid) {
                    throw IOException("Token validation failed: ${ keycloakLogin.validationResult.error}")
                }
            }

        } catch (e: Exception) {
            // IOExceptions, including the two thrown above, pass through unchanged; parse failures
            // and any other exception are wrapped, so callers see only IOException.
            when (e) {
                is IOException -> throw e
                is SerializationException -> throw IOException("Failed to parse token response: ${e.message}", e)
                else -> throw IOException("Failed to exchange code for token: ${e.message}", e)
            }
        } finally {
            client.close()
        }
    }

    /**
     * Unlike login, a rejected refresh or an invalid refreshed token returns null instead of
     * throwing; transport and parse failures still throw as IOException. The client uses the
     * 15-second request timeout.
     */
    suspend fun refreshToken(refreshToken: String): KeycloakLogin?{
        val client = HttpClient(io.ktor.client.engine.cio.CIO) { configureHttpClientWithTimeout() }
        try {
            val response = client.submitForm(
                url = "$keycloakUrl/realms/$realm/protocol/openid-connect/token",
                formParameters = Parameters.build {
                    append("grant_type", "refresh_token")
                    append("client_id", clientId)
                    append("refresh_token", refreshToken)
                }
            )

            return if (response.status.isSuccess()) {
                val tokenResponse: TokenResponse = response.body()
                val keycloakLogin = validateToken(tokenResponse)
                if (keycloakLogin.validationResult.isValid) {
                    keycloakLogin
                } else {
                    Log.i { "App refreshed token validation failed: ${keycloakLogin.validationResult.error}" }
                    null  // Token validation failed
                }
            } else {
                val errorBody = response.body<String>()
                Log.i { "App token refresh failed with status ${response.status.value}: $errorBody" }
                null  // Token refresh request failed
            }
        } catch (e: Exception) {
            // Same wrapping rule as in exchangeCodeForToken.
            when(e) {
                is IOException -> throw e
                is SerializationException -> throw IOException("Failed to parse App refresh token response: ${e.message}", e)
                else -> throw IOException("Failed to App refresh token: ${e.message}", e)
            }
        } finally {
            client.close()
        }
    }

    /**
     * Decode and verification failures are returned, not thrown: each becomes a KeycloakLogin
     * whose validationResult has isValid false and an errorKind. Email and name are filled only
     * after the signature and issuer checks pass.
     */
    fun validateToken(response: TokenResponse): KeycloakLogin {
        // Check if token exists and is not blank
        if (response.accessToken.isBlank()) return KeycloakLogin(validationResult = TokenValidationResult(
            isValid = false,
            error = "Access token is empty",
            errorKind = TokenErrorKind.MALFORMED))
        var email = ""
        var name = ""
        val validation =  try {
            // Decoding only parses the token and does not check its signature; the expiry and kid
            // read next come from these unverified claims, and the real checks happen in
            // verifier.verify.
            val jwt = JWT.decode(response.accessToken)

            // Expected issuer must match EXACTLY what Keycloak puts in the token's "iss" claim.
            val expectedIssuer = "$keycloakUrl/realms/$realm"

            // A token without an exp claim gets 0 and is treated as expired: exp absent gives
            // expiresAt 0, and 0 < now gives EXPIRED.
            val expiresAt = jwt.expiresAt?.time ?: 0L

            // This check uses no leeway, unlike the verifier below.
            if(expiresAt < System.currentTimeMillis() ) {
                return KeycloakLogin(validationResult = TokenValidationResult(isValid = false, expiresAt = expiresAt, error = "Token has expired", errorKind = TokenErrorKind.EXPIRED))
            } else {
                try {
                    // JwkProviderHolder supplies the key provider for this Keycloak URL and realm;
                    // a key lookup failure is caught below as JwkException.
                    val jwtKeyProvider = JwkProviderHolder.getProvider(keycloakUrl, realm)
                    val keyId = jwt.keyId ?: return KeycloakLogin(validationResult = TokenValidationResult(
                        isValid = false,
                        error = "Token doesn't contain a key ID (kid)",
                        errorKind = TokenErrorKind.MALFORMED))
                    // Looks up the key by the token's kid; if it is not an RSA key, the cast
                    // throws ClassCastException, which the outer catch reports as OTHER.
                    val jwk = jwtKeyProvider.get(keyId)
                    val algorithm = Algorithm.RSA256(jwk.publicKey as RSAPublicKey, null)

                    Log.i { "Token issuer (actual): ${jwt.issuer}, expected: $expectedIssuer" }

                    // Checks the RS256 signature, the issuer and the time claims such as exp, with
                    // a tolerance of 100 seconds.
                    val verifier = JWT.require(algorithm)
                        .withIssuer(expectedIssuer)
                        .acceptLeeway(100)
                        .build()

                    val verified = verifier.verify(response.accessToken)

                    // Check if the token is meant for this application
                    val audience = verified.audience
                    // The audience is only logged; a missing audience or one without clientId does
                    // not make the token invalid.
                    if (audience != null && audience.isNotEmpty()) {
                        if (!audience.contains(clientId)) {
                            Log.i { "Token audience $audience c.f. client ID $clientId" }
                        }
                    } else {
                        Log.i { "Token doesn't contain any audience claim" }
                    }

                    // Claims are read from the decoded token, which verify has just accepted; an
                    // absent claim becomes an empty string.
                    val emailClaim = jwt.getClaim("email")
                    email = if (!emailClaim.isNull) emailClaim.asString() else ""

                    val nameClaim = jwt.getClaim("name")
                    name = if (!nameClaim.isNull) nameClaim.asString() else ""

                    TokenValidationResult(
                        isValid = true,
                        expiresAt = expiresAt,
                        error = null,
                        errorKind = null
                    )
                } catch (e: JwkException) {
                    TokenValidationResult(
                        isValid = false,
                        error = "Failed to retrieve public key: ${e.message}",
                        errorKind = TokenErrorKind.OTHER
                    )
                } catch (e: SignatureVerificationException) {
                    // SignatureVerificationException is a subclass of JWTVerificationException, so
                    // it has to be caught before the general clause below.
                    TokenValidationResult(
                        isValid = false,
                        error = "Invalid token signature: ${e.message}",
                        errorKind = TokenErrorKind.INVALID_SIGNATURE
                    )
                } catch (e: JWTVerificationException) {
                    // Any other verification failure, such as an issuer mismatch or a failed time
                    // claim, is reported as INVALID_ISSUER, with both issuers in the message for
                    // comparison.
                    val actualIssuer = jwt.issuer ?: "(none)"
                    TokenValidationResult(
                        isValid = false,
                        error = "Token verification failed " +
                                "\u2014 actual issuer: '$actualIssuer', " +
                                "expected: '$expectedIssuer'. " +
                                "${e.message}",
                        errorKind = TokenErrorKind.INVALID_ISSUER
                    )
                }
            }
        } catch (e: JWTDecodeException) {
            // Raised by JWT.decode when the string is not a well-formed JWT.
            TokenValidationResult(
                isValid = false,
                error = "Malformed token: ${e.message}",
                errorKind = TokenErrorKind.MALFORMED
            )
        } catch (e: Exception) {
            // Catches everything else, including the failed RSA key cast.
            TokenValidationResult(
                isValid = false,
                error = "Token validation error: ${e.message}",
                errorKind = TokenErrorKind.OTHER
            )
        }
        // email and name are still empty unless validation succeeded.
        return KeycloakLogin(email, name, validation, response)
    }

    /**
     * Start backchannel logout RedirectServer
     */
    fun startBackchannelLogout(onLogout: (String) -> Unit) {
        logoutClient.setOnLogout(onLogout)
        logoutClient.start()
    }

    /**
     * Logout from Keycloak using ID token
     */
    suspend fun logout(idToken: String) {
        // An empty token skips the call; failures are logged and not rethrown, so logout does not
        // fail its caller.
        if (idToken.isNotEmpty()) {
            try {
                logoutClient.logoutFromKeycloak(
                    idToken = idToken,
                    clientId = clientId,
                    redirectUri = "",
                    keycloakUrl = keycloakUrl,
                    realm = realm
                )
            } catch (e: Exception) {
                Log.e { "Failed to logout from Keycloak: ${e.message}" }
            }
        }
    }

    /**
     * Stop backchannel logout RedirectServer
     */
    fun stopBackchannelLogout() {
        logoutClient.stop()
    }

    /**
     * Shared JSON configuration
     */
    private fun kotlinx.serialization.json.JsonBuilder.configureJson() {
        encodeDefaults = true      // Include default / zero values in output
        isLenient = true           // Accept non-standard JSON
        coerceInputValues = true   // Replace null with defaults
        ignoreUnknownKeys = true   // NEVER fails on extra fields from Keycloak
    }

    /**
     * Shared ContentNegotiation configuration
     */
    private fun io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig.configureContentNegotiation() {
        // Each client gets a new Json instance built from the shared settings.
        json(Json { configureJson() })
    }

    /**
     * Shared HttpClient configuration
     */
    private fun io.ktor.client.HttpClientConfig<*>.configureHttpClient() {
        install(ContentNegotiation) {
            configureContentNegotiation()
        }
    }

    /**
     * Shared HttpClient configuration with a 15 second request timeout
     */
    private fun io.ktor.client.HttpClientConfig<CIOEngineConfig>.configureHttpClientWithTimeout() {
        install(ContentNegotiation) {
            configureContentNegotiation()
        }
        engine {
            // The CIO request timeout in milliseconds, applied to each refresh request.
            requestTimeout = 15000
        }
    }

    /**
     * The current callback server and its scope, written by startRedirectServer and cleared by
     * stopServer and awaitAndStop.
     */
    private var server: EmbeddedServer<*, *>? = null
    private var serverScope: CoroutineScope? = null

    /**
     * Waits in the login's scope for one result from the callback channel, then stops the server,
     * clears the shared fields and resumes login(). Both the success path and the failure path
     * stop the server before resuming.
     */
    private suspend fun awaitAndStop(
        redirectServer: EmbeddedServer<*, *>?,
        continuation: CancellableContinuation<String>,
        channel: Channel<Result<String>>
    ) {
        try {
            // 600000 ms is ten minutes; when it runs out, a TimeoutCancellationException goes to
            // the catch below and login() fails with it.
            val result = withTimeout(600000L) { // 10 минут таймаут
                ChannelResultReceiver(channel).receiveResult(this)
            }
            // Graceful shutdown сервера
            delay(100) // Небольшая задержка
            // The success path stops with a 500 ms grace period and 1000 ms timeout, the failure
            // path with 100 and 500.
            try {
                redirectServer?.stop(gracePeriodMillis = 500, timeoutMillis = 1000)
            } catch (e: Exception) {
                // Игнорируем ошибки остановки
            }
            server = null
            serverScope = null
            // A failure Result throws here, so it also takes the catch path, which stops the
            // server again before resuming with that error.
            continuation.resume(result.getOrThrow())
        } catch (e: Exception) {
            try {
                redirectServer?.stop(gracePeriodMillis = 100, timeoutMillis = 500)
            } catch (ignored: Exception) {
                // Игнорируем ошибки остановки
            }
            server = null
            serverScope = null
            continuation.resumeWithException(e)
        }
    }

}
