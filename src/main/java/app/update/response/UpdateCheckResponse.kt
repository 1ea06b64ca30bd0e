/*
 * Mirrors the JSON of an update check answer, with each SerializedName as its key; the manifest
 * stays null when the answer carries none.
 */
package app.update.response

import com.google.gson.annotations.SerializedName
import manifest.UpdateManifest

/** Answer to the update check; Gson keeps these defaults for absent keys. */
class UpdateCheckResponse {
    @SerializedName("versionCode")
    val versionCode: Long = -1

    @SerializedName("updateType")
    val updateType: Int = 0

    @SerializedName("name")
    val name: String = ""

    @SerializedName("description")
    val description: String = ""

    @SerializedName("releaseNotes")
    val releaseNotes: List<String> = emptyList()

    @SerializedName("versionName")
    val versionName: String = ""

    @SerializedName("downloadApkSize")
    val downloadApkSize: Long = 0

    @SerializedName("manifest")
    val manifest: UpdateManifest? = null
}
