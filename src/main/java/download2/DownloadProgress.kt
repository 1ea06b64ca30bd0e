/*
 * Serializable snapshot of a download's total size, progress value and downloaded byte count.
 */
package download2

import java.io.Serializable

class DownloadProgress(
    val totalSize: Long,
    val progress: Int,
    val downloadedSize: Long
) : Serializable
