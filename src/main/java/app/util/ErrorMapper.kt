/*
 * Turns the exceptions of server calls into ApiError values. I/O failures become network errors,
 * and anything that is neither I/O nor HTTP becomes a server error carrying its message or class
 * name. HTTP errors have their error body read for the server's own code and message.
 */
package app.util

import api.ApiError
import api.ErrorCode
import app.release.fromCode
import com.google.gson.Gson
import dto.ErrorResponseDto
import java.io.IOException
import retrofit2.HttpException

/** Maps any failure of a server call to the [ApiError] it stands for. */
internal object ErrorMapper {

    private val gson = Gson()

    fun map(e: Throwable): ApiError = when (e) {
        is IOException -> ApiError.NetworkConnection(e.message ?: "Network connection failed", e)
        is HttpException -> mapHttp(e)
        else -> ApiError.Server(e.message ?: e.javaClass.name, e)
    }

    private fun mapHttp(e: HttpException): ApiError {
        // Any failure to read or parse the body, or an empty body, leaves properties null, so the
        // mapping falls back to the HTTP status.
        val properties = runCatching {
            gson.fromJson(e.response()?.errorBody()?.string(), ErrorResponseDto::class.java)?.properties
        }.getOrNull()
        val message = properties?.errorMessage ?: e.message ?: "HTTP ${e.code()}"
        // The statusCode from the body, when present, is mapped instead of the HTTP code, and the
        // body's errorMessage wins over the exception's message.
        return when (val errorCode = (properties?.statusCode ?: e.code()).fromCode()) {
            ErrorCode.NOT_FOUND -> ApiError.NotFound(message)
            ErrorCode.FORBIDDEN -> ApiError.Forbidden(message)
            ErrorCode.RATE_LIMIT_EXCEEDED -> ApiError.RateLimitExceeded(message)
            else -> if (properties != null) ApiError.Server(message, e) else ApiError.Http(message, errorCode)
        }
    }
}

internal fun Throwable.toNetworkError(): ApiError = ErrorMapper.map(this)
