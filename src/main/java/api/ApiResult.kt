package api

/**
 * Either a value or an ApiError; Failure fits any ApiResult through Nothing.
 */
sealed class ApiResult<out V> {

    data class Success<out V>(
        val value: V
    ) : ApiResult<V>()

    data class Failure(
        val error: ApiError
    ) : ApiResult<Nothing>()
}
