/*
 * Tracks one file of a download: where it is stored, its URLs, expected hash, size, progress,
 * state and retries. With diff info present the part starts in diff mode, and getUrl serves the
 * diff URL only while canUseDiff holds; otherwise it calls resetState to switch to the full
 * download for good before answering. getSize and getExpectedHash follow the same mode flag, so
 * their answers change once the part falls back to full.
 */
package download

import android.content.Context
import app.install.model.PatchInfo
import app.storage.file.FileStorage
import download2.DownloadProgress
import java.math.BigInteger

open class DownloadablePart(
    val storageBehaviour: FileStorage,
    private val downloadUrls: List<String>,
    private val _downloadHash: BigInteger?,
    private val name: String? = null,
    downloadSize: Long = 0L,
    private val diffDownloadInfo: PatchInfo?
) {
    var state: DownloadState = Pending
    private val size: Long = downloadSize
    private var cachedSize = 0L
    private val hasDiff: Boolean = diffDownloadInfo != null
    /**
     * Starts false only when a diff is given; only resetState sets it back to true.
     */
    private var useFullDownload: Boolean = !hasDiff
    private var urlIndex = 0
    val retryCounter: RetryCounter = RetryCounter()
    private var progress = DownloadProgress(0L, 0, 0L)

    // The diff is only tried once: on its first URL and before any retry
    private fun canUseDiff(): Boolean {
        val diffUrlCount = diffDownloadInfo?.url?.size ?: 0
        return urlIndex < diffUrlCount && urlIndex == 0 && retryCounter.attempts == 0
    }

    private fun getDiffDownloadUrl(): String? {
        return if (canUseDiff()) {
            // Not null here: with no diff info the URL count is 0 and canUseDiff is false.
            diffDownloadInfo!!.url[urlIndex]
        } else {
            // Switching to full mode first means the getUrl call below takes the full branch and
            // does not come back here.
            resetState()
            getUrl()
        }
    }

    private fun getFullDownloadUrl(): String? {
        // Null once urlIndex passes the list, and at once for an empty list.
        return if (urlIndex < downloadUrls.size) downloadUrls[urlIndex] else null
    }

    // Falls back to the full download
    private fun resetState() {
        cachedSize = 0L
        useFullDownload = true
        urlIndex = 0
        state = Pending
        // Progress restarts at zero bytes of the full size.
        progress = DownloadProgress(size, 0, 0L)
    }

    fun getUrl(): String? {
        return if (useFullDownload) {
            getFullDownloadUrl()
        } else {
            getDiffDownloadUrl()
        }
    }

    fun isStorageReady(context: Context): Boolean {
        return storageBehaviour.isFilePresent(context)
    }

    fun updateProgress(newDownloadedSize: Long) {
        val totalDownloadedSize = progress.downloadedSize + newDownloadedSize
        // Adds the delta to the running total: 300 more bytes after 300 on a 1200-byte size gives
        // 600 and 50 percent; a size of 0 makes the float division infinite or NaN.
        val percentage = totalDownloadedSize.toFloat() * 100 / getSize()

        progress = DownloadProgress(getSize(), percentage.toInt(), totalDownloadedSize)
    }

    fun getDownloadedSize(): Long {
        return progress.downloadedSize
    }

    fun getDownloadHash(): BigInteger? {
        return _downloadHash
    }

    fun getExpectedHash(): BigInteger? {
        return if (useFullDownload) {
            _downloadHash
        } else {
            diffDownloadInfo?.hash
        }
    }

    fun getSize(): Long {
        // A positive cachedSize wins; otherwise the full size in full mode, else the diff's size.
        return cachedSize.takeIf { it > 0 } ?: if (isFullDownload()) size else diffDownloadInfo!!.size
    }

    fun isFullDownload(): Boolean {
        return useFullDownload
    }

    fun clearProgress() {
        // Unlike reset, keeps the mode and urlIndex, so a part in diff mode stays in it.
        state = Pending
        progress = DownloadProgress(0L, 0, 0L)
    }

    fun reset() {
        resetState()
    }
}
