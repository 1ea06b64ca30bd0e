/*
 * Sealed set of API error cases: each case carries a message, NetworkConnection and Server also
 * keep the underlying throwable, and Http keeps an ErrorCode.
 */
package api

/**
 * Extends Throwable, so each case can be thrown or wrapped in ApiResult.Failure.
 */
sealed class ApiError(override val message: String) : Throwable(message) {

    data class NetworkConnection(
        override val message: String,
        val throwable: Throwable
    ) : ApiError(message)

    data class Http(
        override val message: String,
        val errorCode: ErrorCode
    ) : ApiError(message)

    data class RateLimitExceeded(override val message: String) : ApiError(message)

    data class Server(
        override val message: String,
        val throwable: Throwable
    ) : ApiError(message)

    data class NotFound(override val message: String) : ApiError(message)

    data class Forbidden(override val message: String) : ApiError(message)
}
