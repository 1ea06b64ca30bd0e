/*
 * Gson model of an update manifest: the package token, URLs, hash and size, optional diffs,
 * install type, version code, app-bundle splits and additional files. Keys missing from the JSON
 * keep these initializers, so the nullable lists and installationSize stay null.
 */
package manifest

import com.google.gson.annotations.SerializedName

class UpdateManifest {
    @SerializedName("token")
    val token: String = ""

    @SerializedName("urls")
    val urls: List<String>? = null

    @SerializedName("hash")
    val hash: String = ""

    @SerializedName("size")
    val size: Long = 0

    @SerializedName("packageDiffs")
    val packageDiffs: List<PackageDiff>? = null

    @SerializedName("installType")
    val installType = 0

    @SerializedName("versionCode")
    val versionCode: Long = 0

    @SerializedName("isAppBundle")
    val isAppBundle = false

    @SerializedName("appSplits")
    val appSplits: List<ManifestFile>? = null

    @SerializedName("hasAdditionalFiles")
    val hasAdditionalFiles = false

    @SerializedName("additionalFiles")
    val additionalFiles: List<ManifestFile>? = null

    @SerializedName("installationSize")
    val installationSize: Long? = null
}
