/*
 * Builds and queries the ordered list of parts that make up one install download. create turns an
 * InstallRequest into parts: extra files go to OBB storage when flagged, then come the app splits,
 * then one base part that alone may carry a diff matching the installed version. The query methods
 * sum sizes across parts and scan part states in list order, so lookups such as findFirstPending
 * return extra files and splits before the base part.
 */
package download

import android.content.Context
import app.core.PackageInfoHelper
import app.install.model.InstallRequest
import app.install.model.PatchInfo
import app.storage.file.AppFileStorage
import app.storage.file.ObbFileStorage
import app.storage.file.PatchFileStorage
import app.util.longOrZero
import java.math.BigInteger

class DownloadPlan(
    val downloadableParts: List<DownloadablePart>
) {

    /**
     * Sums both sizes in double arithmetic: 250 of 1000 bytes gives 25; with a total of zero, 0/0
     * is NaN and toInt yields 0.
     */
    fun getPercent(): Int = ((getDownloadedSize() * 100.0) / getTotalSize()).toInt()

    fun getTotalSize(): Long = downloadableParts.sumOf { it.getSize().longOrZero() }

    fun getDownloadedSize(): Long = downloadableParts.sumOf { it.getDownloadedSize().longOrZero() }

    /**
     * Returns the first part that is not Completed, whatever other state it holds; null when all
     * are done or the list is empty.
     */
    fun findFirstUnfinished(): DownloadablePart? = downloadableParts.firstOrNull { it.state != Completed }

    fun findFirstPending(): DownloadablePart? = downloadableParts.firstOrNull { it.state == Pending }

    /**
     * True for an empty plan, since all over no elements is true.
     */
    fun isCompleted(): Boolean = downloadableParts.all { it.state == Completed }

    /**
     * Cancelled parts count as failures here too.
     */
    fun hasFailures(): Boolean = downloadableParts.any { it.state == Failed || it.state == Cancelled }

    fun anyCancelled(): Boolean = downloadableParts.any { it.state == Cancelled }

    fun resetParts() {
        // Each reset drops any diff, so afterwards every part downloads in full from its first
        // URL.
        downloadableParts.forEach { it.reset() }
    }

    companion object {

        fun create(context: Context, downloadInfo: InstallRequest): DownloadPlan {

            val downloadableParts = mutableListOf<DownloadablePart>()

            // The flag gates the extra files even when the list is non-null; a null list adds
            // nothing.
            if (downloadInfo.hasAdditionalFile) {
                downloadInfo.additionalFiles?.forEach {
                    // Hashes are parsed as hex, so a hash that is not valid hex makes BigInteger
                    // throw and create fails.
                    downloadableParts.add(
                        DownloadablePart(
                            storageBehaviour = ObbFileStorage().apply { pathSuffix = it.name },
                            downloadUrls = it.cdnUrls,
                            _downloadHash = BigInteger(it.hash, 16),
                            name = it.name,
                            downloadSize = it.size,
                            diffDownloadInfo = null
                        )
                    )
                }
            }

            downloadInfo.appSplits?.forEach {
                downloadableParts.add(
                    DownloadablePart(
                        storageBehaviour = AppFileStorage().apply { pathSuffix = it.name },
                        downloadUrls = it.cdnUrls,
                        _downloadHash = BigInteger(it.hash, 16),
                        name = it.name,
                        downloadSize = it.size,
                        diffDownloadInfo = null
                    )
                )
            }

            // The diff is looked up once and given only to the base part.
            val diffInfo = findMatchingDiff(context, downloadInfo.packageDiffs)

            // App bundles keep the base beside the splits under the -Base suffix; otherwise the
            // base goes to patch storage.
            val baseFileStorage = if (downloadInfo.isAppBundle) AppFileStorage().apply { pathSuffix = "-Base" } else PatchFileStorage()
            // Added last, so the base follows every extra file and split in list order; null urls
            // become an empty list, leaving getUrl null in full mode.
            downloadableParts.add(
                DownloadablePart(
                    storageBehaviour = baseFileStorage,
                    downloadUrls = downloadInfo.urls ?: emptyList(),
                    _downloadHash = BigInteger(downloadInfo.hash, 16),
                    name = null,
                    downloadSize = downloadInfo.size,
                    diffDownloadInfo = diffInfo
                )
            )

            return DownloadPlan(downloadableParts)
        }

        // Copy of the diff built against the currently installed version code, if there is one
        private fun findMatchingDiff(context: Context, packageDiffs: List<PatchInfo>?): PatchInfo? {
            val installedVersionCode = PackageInfoHelper.getVersionCode(context)
            // The first diff whose upgradeVersionCode equals the installed code wins; a null list
            // or no match gives null, so the base part downloads in full.
            return packageDiffs?.firstOrNull { it.upgradeVersionCode == installedVersionCode }?.let {
                PatchInfo(
                    url = it.url,
                    size = it.size,
                    hash = it.hash,
                    upgradeVersionCode = it.upgradeVersionCode,
                    oldVersionHash = it.oldVersionHash
                )
            }
        }
    }
}
