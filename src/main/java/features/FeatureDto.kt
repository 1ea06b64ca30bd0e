/*
 * Gson-serialized feature entry with its name and version code string.
 */
package features

import com.google.gson.annotations.SerializedName

data class FeatureDto(
    @SerializedName("name") private val name: String,
    @SerializedName("versionCode") private val versionCode: String,
)
