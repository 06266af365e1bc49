/*
 * Writes the stylesheet for the server error page straight into the document, without escaping.
 */
package unnamed

import kotlinx.html.Unsafe

object ErrorPageStyle {
    /**
     * Takes the Unsafe receiver of an unsafe block, so the caller decides where the style element
     * goes; ServerErrorPage places it inside body rather than head.
     */
    fun writeStyle(unsafe: Unsafe) {
        // Only the body rules and the container class are defined, matching the single container
        // div in ServerErrorPage. The body rules duplicate those in ErrorPageCompactStyle.
        unsafe.raw("""
                                                body { 
                                                    font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; 
                                                    margin: 0;
                                                    padding: 40px 20px;
                                                    text-align: center;
                                                    background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
                                                    min-height: 100vh;
                                                    color: white;
                                                }
                                                .container { 
                                                    max-width: 500px;
                                                    margin: 0 auto;
                                                    background: rgba(255, 255, 255, 0.1);
                                                    backdrop-filter: blur(10px);
                                                    border-radius: 20px;
                                                    padding: 40px;
                                                    border: 1px solid rgba(255, 255, 255, 0.2);
                                                }
                                                """)
    }
}
