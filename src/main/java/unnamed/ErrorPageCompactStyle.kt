/*
 * Holds the stylesheet for the invalid-request page and writes it, unescaped, into a style
 * element. The rules target the body and the error, error-icon and instruction classes that
 * InvalidRequestPage puts on its divs. Renaming a class on either side drops that styling.
 */
package unnamed

import kotlinx.html.Unsafe

object ErrorPageCompactStyle {
    /**
     * The raw string is not trimmed, so its leading indentation and newlines reach the page as
     * they are, and CSS ignores that whitespace. The body rules repeat those in ErrorPageStyle, so
     * a change meant for both error pages has to be made in both places.
     */
    fun styleErrorPage(): String = """
                                                body { 
                                                    font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; 
                                                    margin: 0;
                                                    padding: 40px 20px;
                                                    text-align: center;
                                                    background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
                                                    min-height: 100vh;
                                                    color: white;
                                                }
                                                .error { 
                                                    max-width: 500px;
                                                    margin: 0 auto;
                                                    background: rgba(255, 255, 255, 0.1);
                                                    backdrop-filter: blur(10px);
                                                    border-radius: 20px;
                                                    padding: 40px;
                                                    border: 1px solid rgba(255, 255, 255, 0.2);
                                                }
                                                .error-icon {
                                                    font-size: 64px;
                                                    margin-bottom: 20px;
                                                }
                                                h1 {
                                                    font-size: 28px;
                                                    font-weight: 600;
                                                    margin-bottom: 16px;
                                                }
                                                p {
                                                    font-size: 16px;
                                                    color: #e0e0e0;
                                                    margin-bottom: 20px;
                                                    line-height: 1.5;
                                                }
                                                .instruction {
                                                    font-size: 14px;
                                                    color: #b0b0b0;
                                                    padding-top: 20px;
                                                    border-top: 1px solid rgba(255, 255, 255, 0.2);
                                                }
                                                """


    /**
     * Unsafe.raw emits the text without HTML escaping, so the stylesheet reaches the page
     * unchanged. It must be called from inside a style element's unsafe block, as
     * InvalidRequestPage does.
     */
    fun applyStyles(unsafe: Unsafe) {
        unsafe.raw(styleErrorPage())
    }
}
