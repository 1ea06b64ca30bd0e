package dto

import com.google.gson.annotations.SerializedName

/** An installed split APK, sent with the update request. */
data class SplitInfoDto(
    @SerializedName("name") private val name: String,
    @SerializedName("hash") private val hash: String,
)
