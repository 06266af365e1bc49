package unnamed

/**
 * Результат валидации токена
 */
data class TokenValidationResult(
    val isValid: Boolean,
    val expiresAt: Long? = null,
    val error: String? = null,
    val errorKind: TokenErrorKind? = null
)
