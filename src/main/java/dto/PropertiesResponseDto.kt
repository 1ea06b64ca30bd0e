/*
 * Gson model of the error message and status code inside an error body, with value equality over
 * both fields.
 */
package dto

import com.google.gson.annotations.SerializedName

internal class PropertiesResponseDto(
    @SerializedName("errorMessage")
    val errorMessage: String,
    @SerializedName("statusCode")
    val statusCode: Int
) {

    override fun toString(): String {
        return "PropertiesResponseDto(errorMessage=$errorMessage, errorCode=$statusCode)"
    }

    override fun hashCode(): Int {
        var result = errorMessage.hashCode()
        // For example, message "a" (hash 97) and status 404 give 31 * 97 + 404 = 3411.
        result = 31 * result + statusCode
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is PropertiesResponseDto
                && errorMessage == other.errorMessage
                && statusCode == other.statusCode -> true
            else -> false
        }
    }
}
