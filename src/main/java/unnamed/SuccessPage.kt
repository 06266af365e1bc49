/*
 * Writes the HTML page shown after a successful callback. It reuses ErrorPageCompactStyle and the
 * same "error", "error-icon" and "instruction" classes as ErrorPage, so both pages share one
 * layout and any change to those styles changes both.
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

/**
 * Page for a callback that carries the authorization code.
 */
object SuccessPage {
    fun buildSuccessPage(html: HTML) {
        html.head {
            title("Authentication Successful")
            style { unsafe { ErrorPageCompactStyle.applyStyles(this) } }
        }
        html.body {
            div("error") {
                div("error-icon") { text("✅") }
                h1 { text("Authentication Successful") }
                p { text("You are signed in.") }
                div("instruction") {
                    text("You can now close this browser tab and return to the application.")
                }
            }
        }
    }
}
