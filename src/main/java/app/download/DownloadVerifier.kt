/*
 * Checks whether an install's downloaded files are on disk and match their expected hashes, and
 * moves, finds or deletes those files. The context, file manager and dispatchers are fetched
 * lazily from ServiceRegistry by class name, so the registry must hold them before the first
 * method that uses them runs. verifyDownloadAsync is the entry point and runs on the IO
 * dispatcher. App bundles go through getSplitFiles and verifySplitFiles, and plain packages
 * through the patch storage's complete file. Additional files are checked through OBB entities,
 * first as internal temp files and then as expansion files.
 */
package app.download

import android.content.Context
import app.core.GlobalDispatchers
import app.install.model.InstallRequest
import app.registry2.ServiceRegistry
import app.storage.file.AppFileStorage
import app.storage.file.FileStorage
import app.storage.file.ObbFileStorage
import app.storage.file.PatchFileStorage
import app.util.createParentFileIfNeeded
import app.util.hashIsSameWith
import download.DownloadPlan
import kotlinx.coroutines.withContext
import storage.TempFileType
import storage2.FileManager
import java.io.File
import java.math.BigInteger

class DownloadVerifier {
    /**
     * The cast throws on first access if the entry is missing or has another type; the two
     * properties below behave the same way.
     */
    private val context: Context by lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    private val storageManager: FileManager by lazy {
        ServiceRegistry.getServices()[FileManager::class.java.name] as FileManager
    }

    private val dispatchers: GlobalDispatchers by lazy{
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    /**
     * Expected hashes are hex strings: "ff" parses to 255. A non-hex string makes BigInteger throw
     * NumberFormatException instead of returning false.
     */
    private fun isDownloaded(downloadInfo: InstallRequest): Boolean {
        val storage =
            PatchFileStorage()

        if (!hasStorage(storage)) return false

        getStorageFile(storage)?.let {
            return it.hashIsSameWith(BigInteger(downloadInfo.hash, 16))
        }
        return false
    }

    /**
     * Verify that the base and split files are present and match their hashes
     */
    private fun verifySplits(downloadInfo: InstallRequest): Boolean {
        // Throws IllegalArgumentException on null; verifyDownloadAsync checks for null before
        // calling.
        val splits = requireNotNull(downloadInfo.appSplits)

        val splitNames = splits.map { it.name }
        val splitFiles = getSplitFiles(splitNames) ?: return false
        // The "-Base" key matches the base file that getSplitFiles resolves with that suffix. If
        // two splits share a name, the later hash wins.
        val splitHashes = hashMapOf("-Base" to BigInteger(downloadInfo.hash, 16))
        requireNotNull(downloadInfo.appSplits).forEach { splitHashes[it.name] = BigInteger(it.hash, 16) }

        return verifySplitFiles(splitFiles, splitHashes)
    }

    private fun hasStorage(storage: FileStorage): Boolean =
        storage.isFilePresent(context)

    /**
     * Each file must contain some key in its name; a file that matches no key fails the whole
     * check. If several keys occur in one name, whichever the map yields first is used.
     */
    private fun verifySplitFiles(
        splitFileList: List<File>,
        splitHashMap: Map<String, BigInteger>
    ): Boolean =
        splitFileList.all { file ->
            splitHashMap.keys
                .firstOrNull { file.name.contains(it) }
                ?.let { file.exists() && file.hashIsSameWith(splitHashMap[it]) } ?: false
        }

    /**
     * Returns the path whether or not the file exists; callers test exists() themselves.
     */
    fun resolveTempFile(storage: FileStorage, tempFileType: TempFileType): File {
        val file = storage.getTempDownloadFile(context, tempFileType)
        file.createParentFileIfNeeded()
        return file
    }

    suspend fun verifyDownloadAsync(d: InstallRequest): Boolean = withContext(dispatchers.io){
        val splitsVerified = if (d.isAppBundle) {
            if (d.appSplits == null) false else verifySplits(d)
        } else {
            isDownloaded(d)
        }

        // With no additional files, the result depends only on the splits or the package file.
        if (!d.hasAdditionalFile || d.additionalFiles.isNullOrEmpty()) {
            return@withContext splitsVerified
        }

        // The additional files are always verified, even when the splits already failed
        return@withContext splitsVerified and verifyHashesAsync(d)
    }

    /**
     * If two additional files share a name, toMap keeps the later hash.
     */
    private suspend fun verifyHashesAsync(downloadInfo: InstallRequest): Boolean {
        val additionalFileHashMap = requireNotNull(downloadInfo.additionalFiles).map {
            it.name to it.hash
        }.toMap(HashMap())

        return verifyHashMapAsync(additionalFileHashMap)
    }

    private suspend fun verifyHashMapAsync(additionalFileHashMap: Map<String, String>): Boolean =
        additionalFileHashMap.keys.all {

            // A fresh entity for each file; its path suffix is the additional file's name.
            val entity = AppObbDownloadableEntity()
            entity.addPathSuffix(it)

            val hash: BigInteger? = additionalFileHashMap[it]?.let { value -> BigInteger(value, 16) }

            // First we check the internal temp file of the OBB storage, then the expansion file
            val tempFile = resolveTempFile(entity.storageBehaviour, TempFileType.INTERNAL_TEMP)

            if (tempFile.exists()) {
                tempFile.hashIsSameWith(hash)
            } else {
                // Falls back to the main or patch expansion file, depending on the entity. A
                // missing file gives false.
                findExpansionFile(entity.isMainObb)?.let { file ->
                    file.exists() && file.hashIsSameWith(hash)
                } ?: false
            }
        }

    fun getStorageFile(storage: FileStorage): File? {
        return storage.getCompleteFile(context)
    }

    fun hasTempFile(storage: FileStorage): Boolean {
        val internalPath = resolveTempFile(storage, TempFileType.INTERNAL_TEMP)
        return internalPath.exists()
    }

    /**
     * Uses the internal temp file when present, else the external one. Parts with neither are
     * skipped silently, and the result is always true.
     */
    suspend fun moveDownloadedParts(downloadComponent: DownloadPlan): Boolean {
        downloadComponent.downloadableParts.forEach {
            var source = resolveTempFile(it.storageBehaviour, TempFileType.INTERNAL_TEMP)
            if (!source.exists()) {
                source = resolveTempFile(it.storageBehaviour, TempFileType.EXTERNAL_TEMP)
            }

            if (source.exists()) {
                storageManager.moveToStorage(source, it)
            }
        }
        return true
    }

    /**
     * Builds the list as [base, then each split in the given order]: ["a","b"] yields [base, a,
     * b]. It returns null if the base or any split cannot be resolved, or if any resolved file
     * does not exist.
     */
    fun getSplitFiles(splitNames:List<String>): List<File>? {
        val splits = mutableListOf<File>()
        AppFileStorage()
            .apply {
                pathSuffix = "-Base"
            }.getCompleteFile(context)?.let {
                splits.add(it)
            } ?: return null

        val downloadedSplits = try {
             splitNames.map {
                AppFileStorage()
                    .apply {
                        pathSuffix = it
                    }.getCompleteFile(context)
            }.requireNoNulls()
        } catch (e: IllegalArgumentException) {
            return null
        }

        splits.addAll(downloadedSplits)

        if (splits.any { split -> !split.exists() })
            return null

        return splits
    }

    /**
     * The external app directory is always removed; the internal one only when removeTempFiles is
     * true.
     */
    fun cleanup(removeTempFiles: Boolean) {
        AppFileStorage()
            .apply {
                getExternalAppDir(context)?.deleteRecursively()

                if (removeTempFiles) {
                    getInternalAppDir(context)?.deleteRecursively()
                }
            }
    }

    /**
     * Checks only that the request's external file exists; no hash is compared.
     */
    fun isDownloaded(downloadableEntity: DownloadRequest): Boolean {
        val file = downloadableEntity.resolveFile(context)
        return file?.exists() ?: false
    }

    fun hasExternalFile(storage: FileStorage) : Boolean {
        val file = storage.getExternalFile(context)
        return file?.exists() ?: false
    }

    fun findExpansionFile(isMainExpansionPack: Boolean): File? {
        return ObbFileStorage().findExpansionFile(context, isMainExpansionPack)
    }

    fun deleteFile(file: File) {
        storageManager.deleteFile(file)
    }

    /**
     * Returns a one-element list holding the patch storage's complete file, or null when it is
     * unresolved or absent.
     */
    fun getInstalledFiles(): List<File>? {
        val storage = PatchFileStorage()
        val apkFile = storage.getCompleteFile(context)
        return if (apkFile == null || !apkFile.exists()) {
             null
        } else {
            listOf(apkFile)
        }
    }
}
