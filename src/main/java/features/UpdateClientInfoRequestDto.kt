/*
 * Request body whose Gson field names are fixed as "libraries" and "features".
 */
package features

import com.google.gson.annotations.SerializedName

data class UpdateClientInfoRequestDto(
    @SerializedName("libraries") val libraries : List<LibraryDto>,
    @SerializedName("features") val features : List<FeatureDto>
)
