/*
 * Gson model of an error body that wraps optional properties. Equality and hash go through those
 * properties, so two instances without properties compare equal and hash to 0.
 */
package dto

import com.google.gson.annotations.SerializedName

internal class ErrorResponseDto(
    @SerializedName("properties")
    val properties: PropertiesResponseDto? = null
) {

    override fun toString(): String {
        return "ErrorResponseDto(properties=$properties)"
    }

    override fun hashCode(): Int {
        return properties?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is ErrorResponseDto && properties == other.properties -> true
            else -> false
        }
    }
}
