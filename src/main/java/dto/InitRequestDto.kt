/*
 * Gson request body for initialization that sends client, version, locale and nested device data
 * under the shown JSON names. Instances compare by identity.
 */
package dto

import com.google.gson.annotations.SerializedName

internal class InitRequestDto(
    @SerializedName("clientID")
    private val clientID: String,
    @SerializedName("clientVersionCode")
    private val clientVersionCode: Long,
    @SerializedName("sdkVersion")
    private var sdkVersion: Int,
    @SerializedName("libraryVersion")
    private var libraryVersion: String,
    @SerializedName("locale")
    private val locale: String,
    @SerializedName("deviceInfo")
    private val deviceInfo: DeviceInfoDto
)
