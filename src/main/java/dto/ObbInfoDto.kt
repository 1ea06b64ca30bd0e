package dto

import com.google.gson.annotations.SerializedName

/** An installed expansion file, sent with the update request. */
data class ObbInfoDto(
    @SerializedName("name") private val name: String,
    @SerializedName("hash") private val hash: String,
)
