/*
 * Resolves the files of one download in the app-files location through AppFilesFallbackLocator.
 * Every name is pathSuffix plus the location's extension, with "_temp" or "_patch_temp" placed
 * before the extension, so pathSuffix must be set before any lookup. Temp requests are routed by
 * TempFileType to internal or external storage. Presence and completion checks look for the
 * finished name internally first, then externally.
 */
package app.storage.file

import android.content.Context
import java.io.File
import storage.AppFilesFallbackLocator
import storage.StorageLocation
import storage.TempFileType

class AppFileStorage : FileStorage {

    companion object {}

    private val storageLocation = StorageLocation.APP
    private val tempFileFactory = AppFilesFallbackLocator()
    override var pathSuffix = ""
    val fileName
        get() = pathSuffix + storageLocation.extension

    private fun getInternalPatchFile(context: Context) = tempFileFactory.getInternalTempFile(context, storageLocation.folderName, buildPatchTempName())

    private fun getExternalPatchFile(context: Context) = tempFileFactory.getExternalTempFile(context, storageLocation.folderName, buildPatchTempName())

    /**
     * With pathSuffix "abc" this yields "abc_temp" followed by the extension, and the patch
     * variant below yields "abc_patch_temp" plus the extension.
     */
    private fun buildTempName() = pathSuffix + "_temp" + storageLocation.extension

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
     * The external lookup runs with createParentIfNeeded true, the interface default.
     */
    override fun isFilePresent(context: Context) = getPathFile(context).exists() || getExternalFile(context).exists()

    /**
     * Checks the parent folder of the internal temp file; a missing folder, an empty one or a null
     * list() result all give false.
     */
    override fun hasParentContent(context: Context) = getTempDownloadFile(context).run {
        parentFile?.let {
            it.exists() && !it.list().isNullOrEmpty()
        } ?: false
    }

    /**
     * isFilePresent is evaluated first, and its result is handed to findExistingFile along with
     * the finished name.
     */
    override fun getCompleteFile(context: Context) =
        tempFileFactory.findExistingFile(context, storageLocation.folderName, fileName, isFilePresent(context))

    /**
     * Returns the "appfiles" subfolder for this location under external app storage, or null when
     * it does not exist; unlike the other lookups it does not go through the locator.
     */
    fun getExternalAppDir(context: Context) = File(context.getExternalFilesDir(null), "appfiles").run {
        File(this, storageLocation.folderName).takeIf { it.exists() }
    }

    fun getInternalAppDir(context: Context) = File(context.filesDir, "appfiles").run {
        File(this, storageLocation.folderName).takeIf { it.exists() }
    }
}
