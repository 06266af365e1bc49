/*
 * Tests OAuthRedirectServer on a free port. Each case starts startAndAwaitCode in the background,
 * waits until /health answers, sends one /auth-redirect query, then checks the returned page and
 * the result. A code is returned. An error, or a query with neither code nor error, becomes a
 * RuntimeException. After each case the server is stopped and the port must be free again.
 */
package unnamed

import freePort
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class OAuthRedirectServerTest {
    private val http = HttpClient(io.ktor.client.engine.cio.CIO)

    /** Starts a receiver, waits until /health answers, then sends [query] to /auth-redirect. */
    private fun redirect(query: String, check: suspend (String, Int) -> Unit = { _, _ -> }): Result<String> = runBlocking {
        val port = freePort()
        val server = OAuthRedirectServer()
        // runCatching turns a thrown error into a Result, so the test can assert on the failure.
        // Under runBlocking this job starts only once the polling below suspends.
        val code = async { runCatching { server.startAndAwaitCode(port, listOf("Signed in to Norviria", "Welcome")) } }
        try {
            var health: HttpStatusCode? = null
            while (health == null) {
                // A refused connection gives null. The loop then waits 50 ms and retries, so it
                // ends only when the server answers, with whatever status it gives.
                health = runCatching { http.get("http://localhost:$port/health").status }.getOrNull() ?: run { delay(50); null }
            }
            assertEquals(HttpStatusCode.OK, health)
            check(http.get("http://localhost:$port/auth-redirect?$query").bodyAsText(), port)
            // The code is awaited only after the page has been read, since the server answers the
            // browser before the result is checked.
            code.await()
        } finally {
            server.stop()
            // Binding the port throws if stop left it in use, which fails the test.
            ServerSocket(port).close() // the port is free again
        }
    }

    @Test
    fun `a redirect with a code returns it and shows the first scope as heading`() {
        // The first entry of the list passed to startAndAwaitCode is expected as the success
        // heading.
        val code = redirect("code=abc123&state=s") { page, _ -> assertContains(page, "<h1 class=\"success\">Signed in to Norviria</h1>") }
        assertEquals("abc123", code.getOrThrow())
    }

    @Test
    fun `an error redirect or one with neither code nor error throws`() {
        // %20 is decoded, and the error is joined to its description with ": ".
        val error = assertFailsWith<RuntimeException> { redirect("error=access_denied&error_description=User%20said%20no").getOrThrow() }
        assertContains(error.message!!, "access_denied: User said no")
        // A query with only a state gives this exact message.
        val none = assertFailsWith<RuntimeException> { redirect("state=s").getOrThrow() }
        assertEquals("No authorization code received", none.message)
    }
}
