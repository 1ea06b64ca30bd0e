/*
 * Moves already-downloaded expansion files from their temp locations into their final
 * destinations, one file at a time, and reports overall percent progress to registered observers.
 * downloadFiles builds an entity per AppFile, drops those the verifier reports as downloaded, and
 * sums the remaining sizes. Each entity then goes through downloadEntity, which picks a temp file,
 * and copyWithProgress, which moves it while feeding a ProgressFlow. A running byte count carries
 * across files, so the percentage covers the whole set.
 */
package download3

import android.content.Context
import app.core.GlobalDispatchers
import app.download.AppObbDownloadableEntity
import app.download.DownloadRequest
import app.download.DownloadVerifier
import app.install.model.AppFile
import app.registry2.ServiceRegistry
import app.storage.file.ObbFileStorage
import app.util.moveFileAsFlow
import app.util.throttleFirst
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import storage.TempFileType
import app.model.AppDownloaderModel
import java.io.File
import java.math.BigInteger

class FileDownloader {

    // Lazy initialization properties
    private val contextLazy: Lazy<Context> = lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }
    private val context: Context by contextLazy

    private val dispatchersLazy: Lazy<GlobalDispatchers> = lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }
    private val dispatchers: GlobalDispatchers by dispatchersLazy

    private val fileHelperLazy: Lazy<DownloadVerifier> = lazy {
        ServiceRegistry.getServices()[DownloadVerifier::class.java.name] as DownloadVerifier
    }
    private val fileHelper: DownloadVerifier by fileHelperLazy

    /**
     * Returns null when any size is zero or negative, so copyWithProgress falls back to the source
     * length; an empty list gives 0, and sizes 100 and 300 give 400.
     */
    private fun totalSize(appAdditionalFileDownloadInfoList: List<AppFile>): Long? {
        val isValid = appAdditionalFileDownloadInfoList.all { it.size > 0 }
        return if (!isValid) null else appAdditionalFileDownloadInfoList.sumOf { it.size }
    }

    /**
     * Null or empty input gives null, but a non-empty list whose entities are all downloaded gives
     * an empty list; the hash is parsed as hexadecimal, so a non-hex string throws
     * NumberFormatException.
     */
    private fun createEntities(appAdditionalFileDownloadInfoList: List<AppFile>?): List<AppObbDownloadableEntity>? {
        if (appAdditionalFileDownloadInfoList.isNullOrEmpty()) return null
        return appAdditionalFileDownloadInfoList.map { additionalFile ->
            AppObbDownloadableEntity().apply {
                addPathSuffix(additionalFile.name)
                setDownloadInfo(
                    downloadUrls = additionalFile.cdnUrls,
                    downloadHash = BigInteger(additionalFile.hash, 16),
                )
            }
        }.filterNot { fileHelper.isDownloaded(it) }
    }

    /**
     * A HashSet, so registering the same callback twice keeps one entry.
     */
    private val observers = HashSet<ObbProgressCallback>()


    // Notify observers with progress
    private fun notifyProgress(progress: Int) {
        observers.forEach { callback -> callback.onProgress(progress) }
    }

    fun addObserver(observer: ObbProgressCallback) {
        observers.add(observer)
    }

    suspend fun checkPendingItems(model: AppDownloaderModel): Boolean {
        // takeIf keeps the chain going only when isPending is exactly true; false or null make the
        // function return false.
        return model.isPending().takeIf { it?.not() == false }?.let {
            withContext(dispatchers.io) {
                // Only the name is needed to locate files, so a fresh storage object is built per
                // AppFile; the result is true as soon as one file without an external copy has a
                // temp copy.
                model.getAppFiles()?.asSequence()?.map { ObbFileStorage().apply { pathSuffix = it.name } }
                    // Filter out files that are already downloaded
                    ?.filterNot { fileHelper.hasExternalFile(it) }
                    ?.any { fileHelper.hasTempFile(it) }
                    ?: false
            } ?: false
        } ?: false
    }

    suspend fun downloadFiles(appFiles: List<AppFile>): Boolean {
        return withContext(dispatchers.io) {
            // A null entity list leaves the context with null, which the trailing elvis turns into
            // true, so an empty input counts as success.
            val filesToDownload = createEntities(appFiles)
                ?: return@withContext null
            // Only files still to download count toward the denominator, matched by name; if any
            // of them lacks a positive size, the total is null.
            val totalSize = totalSize(appFiles.filter { file -> filesToDownload.any { it.getPathSuffix() == file.name } })
            var copiedSize = 0L // Track the size copied so far

            for (downloadableEntity in filesToDownload) {
                // Resolved before the move but deleted only after the copy succeeds.
                val completedFile =
                    fileHelper.findExpansionFile(downloadableEntity.isMainObb)
                // copiedSize passes on the bytes moved by earlier files, so with 400 of 1000 bytes
                // done the next file's progress starts at 40.
                val (success, sizeCopied) = downloadEntity(
                    downloadableEntity = downloadableEntity,
                    totalObbSize = totalSize,
                    copiedSize = copiedSize
                )

                if (success) {
                    copiedSize += sizeCopied ?: 0L // Update the total size copied so far
                    completedFile?.let { fileHelper.deleteFile(it) } // Delete the expansion file found before the move
                }

                // The first failure stops the loop, leaving later entities unmoved while earlier
                // ones stay in place.
                if (!success) return@withContext false
            }
            true
        } ?: true
    }

    private suspend fun downloadEntity(
        downloadableEntity: DownloadRequest,
        totalObbSize: Long?,
        copiedSize: Long
    ): Pair<Boolean, Long?> {
        val internalTempObbDownload =
            fileHelper.resolveTempFile(
                storage = downloadableEntity.storageBehaviour,
                tempFileType = TempFileType.INTERNAL_TEMP
            )

        // The external temp file is only looked up when the internal one is missing
        val tempFile =
            if (internalTempObbDownload.exists()) internalTempObbDownload
            else {
                val externalTempObbFile =
                    fileHelper.resolveTempFile(
                        storage = downloadableEntity.storageBehaviour,
                        tempFileType = TempFileType.EXTERNAL_TEMP
                    )
                if (externalTempObbFile.exists()) externalTempObbFile else null
            }

        // A missing temp file and a destination that cannot be resolved both yield (false, null),
        // which downloadFiles treats as failure.
        return if (tempFile == null) false to null // no temp file to move
        else downloadableEntity.resolveFile(context)?.let { destination ->
            copyWithProgress(
                source = tempFile,
                destination = destination,
                totalOBBsSize = totalObbSize,
                totalCopiedSize = copiedSize
            )
        } ?: (false to null)
    }

    private suspend fun copyWithProgress(
        source: File,
        destination: File,
        totalOBBsSize: Long?,
        totalCopiedSize: Long
    ): Pair<Boolean, Long> {
        // Without a usable overall size, the source's length becomes the denominator.
        val total = if (totalOBBsSize != null && totalOBBsSize > 0L) totalOBBsSize else source.length()
        // An exception thrown by the move or by an observer is caught here, and both outcomes
        // report the destination's current length as the bytes copied.
        runCatching {
            // Convert the bytes moved for this file into an overall percentage, allowing at most
            // one progress update per 500 ms.
            ProgressFlow(
                upstream = source.moveFileAsFlow(destination).throttleFirst(timeout = 500L),
                sourceFile = source,
                destFile = destination,
                copiedBytes = totalCopiedSize,
                totalBytes = total
            ).distinctUntilChanged().collect {
                notifyProgress(it)
            }
        }.onFailure {
            return false to destination.length()
        }
        return true to destination.length()
    }

    companion object

}
