/*
 * Renders the page shown when the callback carries neither a code nor an error, with its styles
 * from ErrorPageCompactStyle in the head.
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

object InvalidRequestPage {
    fun writePage(html: HTML) {
        html.head {
            title("Invalid Request")
            style { unsafe { ErrorPageCompactStyle.applyStyles(this) } }
        }
        html.body {
            // The class names error, error-icon and instruction must match the selectors in
            // ErrorPageCompactStyle.
            div("error") {
                div("error-icon") { text("⚠️") }
                h1 { text("Invalid Request") }
                p { text("No authorization code or error received.") }
                div("instruction") {
                    text("Please close this browser tab and return to the application to try again.")
                }
            }
        }
    }

}
