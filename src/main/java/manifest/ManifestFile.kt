/*
 * Gson model of one listed file: its size, hash, name and candidate download URLs.
 */
package manifest

import com.google.gson.annotations.SerializedName

class ManifestFile {
    @SerializedName("size")
    val size: Long = 0

    @SerializedName("hash")
    val hash: String = ""

    @SerializedName("name")
    val name: String = ""

    @SerializedName("urls")
    val urls: List<String> = emptyList()
}
