/*
 * Gson model of a package diff: download URLs, size and hash, plus an upgrade version code and an
 * old-version hash.
 */
package manifest

import com.google.gson.annotations.SerializedName

class PackageDiff {

    @SerializedName("urls")
    val urls: List<String> = emptyList()

    @SerializedName("size")
    val size: Long = 0

    @SerializedName("hash")
    val hash: String = ""

    @SerializedName("upgradeVersionCode")
    val upgradeVersionCode: Long = 0

    @SerializedName("oldVersionHash")
    val oldVersionHash: String = ""
}
