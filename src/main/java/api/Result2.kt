package api

/**
 * Either a value or an ApiError; Failure fits any Result2 through Nothing.
 */
sealed class Result2<out V> {

    data class Success<out V>(
        val value: V
    ) : Result2<V>()

    data class Failure(
        val error: ApiError
    ) : Result2<Nothing>()
}
