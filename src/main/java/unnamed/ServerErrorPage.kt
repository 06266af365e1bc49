/*
 * Renders the page shown when handling the callback throws, quoting the exception message.
 */
package unnamed

import kotlinx.html.HTML
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.p
import kotlinx.html.style
import kotlinx.html.title
import kotlinx.html.unsafe

class ServerErrorPage(private val e: Exception) {
    fun writeErrorPage(html: HTML) {
        html.head {
            title("Server Error")
        }
            html.body {
                style { unsafe { ErrorPageStyle.writeStyle(this) } }
                div("container") {
                    h1 { text("❌ Server Error") }
                    // text escapes its argument, so any markup in the message shows literally, and
                    // a null message prints as null.
                    p { text("An error occurred: ${e.message}") }
                    p { text("Please close this browser tab and return to the application.") }
                }
            }
    }
}
