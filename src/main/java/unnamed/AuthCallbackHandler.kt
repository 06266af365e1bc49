/*
 * Answers the browser redirect that ends an authorization flow and passes its outcome to whoever
 * waits on the shared channel. The query parameters choose an error page, a success page or an
 * invalid-request page. Each branch writes its HTML response before it posts a Result. Any
 * exception falls back to a server error page and a failure result.
 */
package unnamed

import io.ktor.http.HttpStatusCode
import io.ktor.server.html.respondHtml
import io.ktor.server.routing.RoutingContext
import java.io.IOException
import kotlinx.coroutines.channels.Channel

class AuthCallbackHandler(private val channel: Channel<Result<String>>) {
    suspend fun handleCallback(context: RoutingContext) {
        try {
            val code = context.call.request.queryParameters["code"]
            val error = context.call.request.queryParameters["error"]
            val errorDescription = context.call.request.queryParameters["error_description"]

            // An error takes priority over a code, so a callback with both
            // ?code=abc&error=access_denied is reported as a failure.
            when {
                error != null -> {
                    context.call.respondHtml(HttpStatusCode.BadRequest) {
                        ErrorPage(errorDescription, error).buildErrorPage(this)
                    }
                    // trySend does not suspend, so the handler returns without waiting for a
                    // receiver.
                    channel.trySend(Result.failure(IOException("Authentication error: $error - ${errorDescription ?: "No description"}")))
                }
                code != null -> {
                    context.call.respondHtml(HttpStatusCode.OK) {
                        SuccessPage.buildSuccessPage(this)
                    }
                    channel.trySend(Result.success(code))
                }
                else -> {
                    context.call.respondHtml(HttpStatusCode.BadRequest) {
                        InvalidRequestPage.writePage(this)
                    }
                    channel.trySend(Result.failure(IOException("No authorization code received")))
                }
            }
        } catch (e: Exception) {
            context.call.respondHtml(HttpStatusCode.InternalServerError) {
                ServerErrorPage(e).writeErrorPage(this)
            }
            channel.trySend(Result.failure(e))
        }
    }
}
