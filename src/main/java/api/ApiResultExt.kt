/*
 * Lets callers read an ApiResult's value, or whether it succeeded, without a when.
 */
package api

@Suppress("NOTHING_TO_INLINE")
internal inline fun <V> ApiResult<V>.getOrNull(): V? = (this as? ApiResult.Success)?.value

@Suppress("NOTHING_TO_INLINE")
internal inline fun <V> ApiResult<V>.isSuccessful(): Boolean {
    return this is ApiResult.Success
}
