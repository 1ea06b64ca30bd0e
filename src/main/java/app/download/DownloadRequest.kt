/*
 * Describes one download through a shared FileStorage. setDownloadInfo wraps URLs, hash and size
 * in a DownloadablePart, while the path suffix and resolved file are read from and written to that
 * same storage object.
 */
package app.download

import android.content.Context
import app.storage.file.FileStorage
import download.DownloadablePart
import java.io.File
import java.math.BigInteger

open class DownloadRequest(val storageBehaviour: FileStorage){
    private var downloadInfo: DownloadablePart? = null

    fun setDownloadInfo(
        downloadUrls: List<String>,
        downloadHash: BigInteger?,
        downloadSize: Long = 0L
    ): DownloadRequest {
        // Each call replaces any earlier part, always with diffDownloadInfo set to null; returning
        // this allows chaining.
        downloadInfo = DownloadablePart(
            storageBehaviour,
            downloadUrls,
            downloadHash,
            downloadSize = downloadSize,
            diffDownloadInfo = null
        )
        return this
    }

    /**
     * Mutates the storage passed in, so every holder of that FileStorage sees the new suffix.
     */
    fun addPathSuffix(pathSuffix: String) {
        storageBehaviour.pathSuffix = pathSuffix
    }

    fun getPathSuffix() = storageBehaviour.pathSuffix

    fun resolveFile(context: Context): File? {
        return storageBehaviour.getExternalFile(context)
    }
}
