/*
 * Resolves one download's files in the app-files location through AppFilesStorageLocator. Every
 * name is pathSuffix plus the extension, with "_temp" or "_patch_temp" variants for partial
 * downloads, so pathSuffix must be set first. getTempDownloadFile picks one of four temp files by
 * TempFileType. getCompleteFile passes the presence check into the locator's lookup.
 */
package app.storage.file

import android.content.Context
import storage.AppFilesStorageLocator
import storage.StorageLocation
import storage.TempFileType

class PatchFileStorage : FileStorage {

    companion object {}

    private val storageLocation = StorageLocation.APP
    private val tempFileFactory = AppFilesStorageLocator()
    override var pathSuffix = ""
    val fileName
        get() = pathSuffix + storageLocation.extension

    private fun getInternalPatchFile(context: Context) = tempFileFactory.getInternalTempFile(context, storageLocation.folderName, buildPatchTempName())

    private fun getExternalPatchFile(context: Context) = tempFileFactory.getExternalTempFile(context, storageLocation.folderName, buildPatchTempName())

    private fun buildTempName() = pathSuffix + "_temp" + storageLocation.extension

    /**
     * With pathSuffix "abc" this gives "abc_patch_temp" followed by the extension.
     */
    private fun buildPatchTempName() = pathSuffix + "_patch" + "_temp" + storageLocation.extension

    private fun getPathFile(context: Context) = tempFileFactory.getInternalFile(context, storageLocation.folderName, fileName)

    override fun getTempDownloadFile(context: Context, tempFileType: TempFileType) = when (tempFileType) {
        TempFileType.INTERNAL_TEMP -> getInternalTempFile(context)
        TempFileType.EXTERNAL_TEMP -> getExternalTempFile(context)
        TempFileType.INTERNAL_PATCH_TEMP -> getInternalPatchFile(context)
        TempFileType.EXTERNAL_PATCH_TEMP -> getExternalPatchFile(context)
    }

    override fun getInternalTempFile(context: Context) = tempFileFactory.getInternalTempFile(context, storageLocation.folderName, buildTempName())

    override fun getExternalTempFile(context: Context) = tempFileFactory.getExternalTempFile(context, storageLocation.folderName, buildTempName())

    override fun getExternalFile(context: Context, createParentIfNeeded: Boolean) = tempFileFactory.getExternalFile(context, storageLocation.folderName, fileName, createParentIfNeeded)

    /**
     * True when the finished name exists internally; the external file is checked only otherwise,
     * and is resolved with createParentIfNeeded true.
     */
    override fun isFilePresent(context: Context) = getPathFile(context).exists() || getExternalFile(context).exists()

    /**
     * Uses the internal temp file's folder; a missing or empty folder, or a null list() result,
     * yields false.
     */
    override fun hasParentContent(context: Context) = getTempDownloadFile(context).run {
        parentFile?.let {
            it.exists() && !it.list().isNullOrEmpty()
        } ?: false
    }

    override fun getCompleteFile(context: Context) =
        tempFileFactory.findExistingFile(context, storageLocation.folderName, fileName, isFilePresent(context))
}
