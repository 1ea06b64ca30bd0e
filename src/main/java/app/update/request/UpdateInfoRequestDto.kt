package app.update.request

import com.google.gson.annotations.SerializedName
import dto.InitRequestDto
import dto.ObbInfoDto
import dto.SplitInfoDto
import features.UpdateClientInfoRequestDto

/** Body of the update check and download requests. */
class UpdateInfoRequestDto internal constructor(
    @SerializedName("properties") private val baseProps: InitRequestDto,
    @SerializedName("appToken") private val appToken: String,
    @SerializedName("currentVersion") private val currentVersion: Long,
    @SerializedName("currentHash") private val currentHash: List<String?>?,
    @SerializedName("clientInfo") private val clientInfo: UpdateClientInfoRequestDto,
    @SerializedName("obbInfo") private val obbInfo: List<ObbInfoDto>,
    @SerializedName("splitApks") private val splitApks: List<SplitInfoDto>?,
)
