/*
 * Pairs each error kind with a numeric code: HTTP statuses, custom 601 and 602, and 0 for UNKNOWN.
 */
package api

enum class ErrorCode(val code: Int) {
    NOT_FOUND(404),
    RATE_LIMIT_EXCEEDED(429),
    INTERNAL_SERVER_ERROR(500),
    FORBIDDEN(403),
    UNVERIFIED_ACCOUNT(601),
    TOO_MANY_DEVICES(602),
    CLIENT_ERROR(400),
    UNKNOWN(0)
}
