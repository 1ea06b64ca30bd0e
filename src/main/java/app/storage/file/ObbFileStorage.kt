/*
 * Resolves an OBB download's files through ObbStorageLocator and finds its main or patch expansion
 * file. The internal temp request is redirected to the external temp file, so every TempFileType
 * yields the same "_temp" file. External lookups are wrapped so that any exception becomes null,
 * which the presence and expansion checks treat as absent.
 */
package app.storage.file

import android.content.Context
import storage.ObbStorageLocator
import storage.StorageLocation
import storage.TempFileType

class ObbFileStorage : FileStorage {

    companion object {}

    private val storageLocation = StorageLocation.OBB
    private val tempFileFactory = ObbStorageLocator()
    override var pathSuffix = ""
    val fileName
        get() = pathSuffix + storageLocation.extension

    private fun buildTempName() = pathSuffix + "_temp" + storageLocation.extension

    /**
     * Despite its name, this resolves the finished file name in internal storage, not a temp name.
     */
    private fun getTempFile(context: Context) = tempFileFactory.getInternalFile(context, storageLocation.folderName, fileName)

    override fun getTempDownloadFile(context: Context, tempFileType: TempFileType) = if (tempFileType == TempFileType.EXTERNAL_TEMP) getExternalTempFile(context) else getInternalTempFile(context)

    override fun getInternalTempFile(context: Context) = getExternalTempFile(context)

    override fun getExternalTempFile(context: Context) = tempFileFactory.getExternalTempFile(context, storageLocation.folderName, buildTempName())

    /**
     * runCatching catches every Throwable, so a failing locator reports null instead of throwing
     * to callers.
     */
    override fun getExternalFile(context: Context, createParentIfNeeded: Boolean) = runCatching {
        tempFileFactory.getExternalFile(context, storageLocation.folderName, fileName, createParentIfNeeded)
    }.getOrNull()

    override fun isFilePresent(context: Context) = getTempFile(context).exists() || getExternalFile(context)?.exists() == true

    override fun hasParentContent(context: Context) = getTempDownloadFile(context).run {
        parentFile?.let {
            it.exists() && !it.list().isNullOrEmpty()
        } ?: false
    }

    override fun getCompleteFile(context: Context) =
        tempFileFactory.findExistingFile(context, storageLocation.folderName, fileName, isFilePresent(context))

    fun findExpansionFile(context: Context, isMainExpansionPack: Boolean = true, createParentIfNeeded: Boolean = true) =
        (if (isMainExpansionPack) "main" else "patch").let { expansionName ->
            getExternalFile(context, createParentIfNeeded)?.run {
                // listFiles is null for a non-directory or an I/O error, which gives null; if
                // several entries match, the one returned depends on listing order.
                listFiles()?.firstOrNull {
                    it.name.startsWith(expansionName, true)
                }
            }
        }
}
