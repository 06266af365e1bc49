/*
 * Runs a local HTTP server that receives an OAuth authorization redirect, shows the browser a
 * result page, and hands the authorization code back to the suspended caller. startAndAwaitCode
 * builds and starts a CIO server, then suspends on a one-slot channel that the /auth-redirect
 * handler fills with either a success or a failure Result. The server keeps running after a result
 * arrives, so stop has to be called separately to shut it down. All three page renderers share one
 * stylesheet from the companion object.
 */
package unnamed

import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.html.respondHtml
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.channels.Channel
import kotlinx.html.HTML
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.p
import kotlinx.html.script
import kotlinx.html.style
import kotlinx.html.title
import kotlinx.html.unsafe
import uk.co.norviria.common.log.Log

class OAuthRedirectServer {
    /**
     * Null until startAndAwaitCode runs and again after stop, so calling stop first does nothing
     * but log.
     */
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    // Hands the authorization code, or the failure, from the redirect handler to the waiting caller.
    private val codeChannel = Channel<Result<String>>(1)

    /**
     * Suspends until the first redirect result is received, then returns the code or throws the
     * RuntimeException built by the handler; scopes only shape the text of the success page.
     */
    suspend fun startAndAwaitCode(
        port: Int,
        scopes: List<String>,
    ): String {
        server =
            embeddedServer(CIO, port = port, host = "localhost") {
                routing {
                    get("/auth-redirect") {
                        val code = call.request.queryParameters["code"]
                        val error = call.request.queryParameters["error"]
                        val errorDescription = call.request.queryParameters["error_description"]
                        val state = call.request.queryParameters["state"]

                        // Only whether a code is present is logged, never the code itself.
                        Log.i("Received OAuth redirect - code: ${code != null}, error: $error, state: $state")

                        // The error is checked first, so a redirect that carries both an error and
                        // a code is treated as a failure.
                        if (error != null) {
                            // For example, error=access_denied with error_description=User
                            // cancelled gives "access_denied: User cancelled".
                            val errorMsg = if (errorDescription != null) "$error: $errorDescription" else error
                            // The browser gets its page before the result is put on the channel,
                            // so it is answered before the waiting caller is resumed.
                            call.respondHtml(HttpStatusCode.BadRequest) {
                                renderErrorPage(errorMsg)
                            }
                            // trySend never suspends; if the single buffer slot is already full,
                            // for instance when a second redirect arrives before the caller has
                            // taken the first, the send fails and is only logged.
                            val sendResult =
                                codeChannel.trySend(
                                    Result.failure(
                                        RuntimeException("OAuth error: $errorMsg"),
                                    ),
                                )
                            if (sendResult.isFailure) {
                                Log.w("Failed to send OAuth error to channel: ${sendResult.exceptionOrNull()}")
                            }
                        } else if (code != null) {
                            call.respondHtml(HttpStatusCode.OK) {
                                renderSuccessPage(scopes)
                            }
                            val sendResult = codeChannel.trySend(Result.success(code))
                            if (sendResult.isFailure) {
                                Log.w("Failed to send OAuth code to channel: ${sendResult.exceptionOrNull()}")
                            }
                        } else {
                            call.respondHtml(HttpStatusCode.BadRequest) {
                                renderInvalidRequestPage()
                            }
                            val sendResult =
                                codeChannel.trySend(
                                    Result.failure(
                                        RuntimeException("No authorization code received"),
                                    ),
                                )
                            if (sendResult.isFailure) {
                                Log.w("Failed to send OAuth error to channel: ${sendResult.exceptionOrNull()}")
                            }
                        }
                    }
                    get("/health") {
                        call.response.status(HttpStatusCode.OK)
                        call.respond("OAuth redirect server is running")
                    }
                }
            }
        // wait = false makes start return at once, so the coroutine can go on to suspend on the
        // channel.
        server?.start(wait = false)
        Log.i("OAuth redirect server started on http://localhost:$port/auth-redirect")

        // getOrThrow rethrows the exception stored in a failure Result.
        return codeChannel.receive().getOrThrow()
    }

    fun stop() {
        // Allows a 1000 ms grace period and a 2000 ms overall timeout for in-flight requests to
        // finish.
        server?.stop(1000, 2000)
        server = null
        Log.i("OAuth redirect server stopped")
    }

    /**
     * The message is added with unary plus, so kotlinx.html inserts it as escaped text rather than
     * markup.
     */
    private fun HTML.renderErrorPage(message: String) {
        head {
            title("OAuth Error")
            style {
                unsafe {
                    raw(STYLESHEET)
                }
            }
        }
        body {
            div(classes = "container") {
                h1(classes = "error") { +"Authentication Failed" }
                p { +"Error: $message" }
                p { +"You can close this window and return to the application." }
            }
        }
    }

    /**
     * The first scope becomes the heading, or "✓ Valid Login" if the list is empty, and each later
     * scope becomes its own paragraph; ["Signed in", "Read access"] gives the heading "Signed in"
     * and one paragraph. The script then tries to close the window after 3 seconds.
     */
    private fun HTML.renderSuccessPage(scopes: List<String>) {
        head {
            title("OAuth Success")
            style {
                unsafe {
                    raw(STYLESHEET)
                }
            }
        }
        body {
            div(classes = "container") {
                h1(classes = "success") {
                    +(scopes.firstOrNull() ?: "✓ Valid Login")
                }
                scopes.drop(1).forEach { p { +it } }
                script {
                    unsafe {
                        raw(
                            "\n                                                setTimeout(function() {\n                                                    window.close();\n                                                }, 3000);\n                                                ",
                        )
                    }
                }
            }
        }
    }

    /**
     * Shown when the redirect carries neither a code nor an error parameter.
     */
    private fun HTML.renderInvalidRequestPage() {
        head {
            title("OAuth Error")
            style {
                unsafe {
                    raw(STYLESHEET)
                }
            }
        }
        body {
            div(classes = "container") {
                h1(classes = "error") { +"Invalid Request" }
                p { +"No authorization code or error received." }
                p { +"You can close this window and return to the application." }
            }
        }
    }

    companion object {
        // Shared by all result pages.
        private val STYLESHEET: String =
            """
            body { font-family: Arial, sans-serif; margin: 50px; }
            .success { color: green; }
            .error { color: #c0392b; }
            .container { max-width: 600px; margin: 0 auto; text-align: center; }
            """.trimIndent()
    }
}
