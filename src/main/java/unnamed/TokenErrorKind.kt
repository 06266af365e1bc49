/*
 * Categories of token validation failure, carried in TokenValidationResult.errorKind.
 */
package unnamed

enum class TokenErrorKind {
    EXPIRED,
    INVALID_SIGNATURE,
    INVALID_ISSUER,
    INVALID_AUDIENCE,
    MALFORMED,
    OTHER
}
