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
import kotlin.jvm.internal.Ref

class KeycloakOAuthClient(
    private val config: OAuthConfig
) {
    private var server: EmbeddedServer<*, *>? = null
    private var serverScope: CoroutineScope? = null

    /**
     * Resumes the continuation exactly once, with the received value or the failure; both paths
     * stop the server and clear both fields first.
     */
    private suspend fun awaitAndStop(
        serverRef: Ref.ObjectRef<EmbeddedServer<*, *>>,
        continuation: CancellableContinuation<String>,
        channel: Channel<Result<String>>
    ) {
        try {
            // 600000 ms is 10 minutes; expiry throws into the catch below.
            val result = withTimeout(600000L) { // 10 минут таймаут
                channel.receive()
            }
            // Graceful shutdown сервера
            delay(100) // Небольшая задержка
            try {
                serverRef.element?.stop(gracePeriodMillis = 500, timeoutMillis = 1000)
            } catch (e: Exception) {
                // Игнорируем ошибки остановки
            }
            server = null
            serverScope = null
            // A failed Result throws here, so the catch stops the server a second time.
            continuation.resume(result.getOrThrow())
        } catch (e: Exception) {
            try {
                serverRef.element?.stop(gracePeriodMillis = 100, timeoutMillis = 500)
            } catch (ignored: Exception) {
                // Игнорируем ошибки остановки
            }
            server = null
            serverScope = null
            continuation.resumeWithException(e)
        }
    }

}
