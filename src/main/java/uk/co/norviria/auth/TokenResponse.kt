package uk.co.norviria.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Keycloak's token endpoint answer. */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("id_token") val idToken: String = ""
)
