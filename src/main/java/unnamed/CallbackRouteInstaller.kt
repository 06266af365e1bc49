/*
 * Registers a GET route at the client's callback path; each request gets a fresh
 * AuthCallbackHandler sharing one channel.
 */
package unnamed

import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import kotlinx.coroutines.channels.Channel

class CallbackRouteInstaller(private val client: KeycloakOAuthClient, private val channel: Channel<Result<String>>) {
    fun installRoutes(routing: Routing) {
        routing.get(client.callbackPath) {
            AuthCallbackHandler(channel).handleCallback(this)
        }
    }
}
