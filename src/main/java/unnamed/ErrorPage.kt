/*
 * Writes the HTML page shown in the browser after a callback that carries an error, using the
 * shared ErrorPageCompactStyle CSS. The error and its description are added through text(), so
 * kotlinx.html escapes them. Only the stylesheet goes in raw through unsafe.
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
 * Page for a callback that carries an "error"; it shows the error and its description.
 */
class ErrorPage(private val errorDescription: String?, private val error: String) {
    fun buildErrorPage(html: HTML) {
        html.head {
            title("Authentication Failed")
            style { unsafe { ErrorPageCompactStyle.applyStyles(this) } }
        }
        html.body {
            div("error") {
                div("error-icon") { text("❌") }
                h1 { text("Authentication Failed") }
                p { text("Error: $error") }
                // A null description prints a fixed fallback, so the paragraph is never empty.
                p { text(errorDescription ?: "No description") }
                div("instruction") {
                    text("Please close this browser tab and return to the application to try again.")
                }
            }
        }
    }
}
