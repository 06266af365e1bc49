/*
 * Lazily builds one shared JWK provider for a realm's OpenID Connect certs URL, caching 10 keys
 * for 24 hours and allowing at most 10 fetches a minute.
 */
package unnamed

import com.auth0.jwk.JwkProvider
import com.auth0.jwk.JwkProviderBuilder
import java.net.URI
import java.util.concurrent.TimeUnit

object JwkProviderHolder {
    private var provider: JwkProvider? = null

    fun getProvider(baseUrl: String, realm: String): JwkProvider {
        // Later calls reuse this provider and ignore their arguments.
        if (provider == null) {
            val jwksUrl = URI("$baseUrl/realms/$realm/protocol/openid-connect/certs").toURL()
            provider = JwkProviderBuilder(jwksUrl)
                .cached(10, 24, TimeUnit.HOURS)
                .rateLimited(10, 1, TimeUnit.MINUTES)
                .build()
        }
        return provider!!
    }
}
