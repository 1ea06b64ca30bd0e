/*
 * Gson-serialized library entry, carrying the type as its raw integer code rather than the enum.
 */
package features

import com.google.gson.annotations.SerializedName

data class LibraryDto(
    @SerializedName("name") private val name: String,
    @SerializedName("type") private val type: Int,
    @SerializedName("versionCode") private val versionCode: String,
)
