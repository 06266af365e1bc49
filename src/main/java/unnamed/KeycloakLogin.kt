package unnamed

import uk.co.norviria.auth.TokenResponse

/**
 * Only validationResult is required; the rest default to empty or null.
 */
data class KeycloakLogin(
    val email: String = "",
    val name: String = "",
    val validationResult: TokenValidationResult,
    val token: TokenResponse? = null
)
