package unnamed

/**
 * Where the Keycloak realm is, which client signs in, and the local port of its redirect callback.
 */
data class OAuthConfig(
    val keycloakUrl: String,
    val realm: String,
    val clientId: String,
    val redirectPort: Int
)
