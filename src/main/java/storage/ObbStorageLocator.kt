/*
 * Locates OBB files. The internal file sits under filesDir/kiki/storageFolderPath, while the
 * external one lives in a package-named folder beside obbDir. findExistingFile returns the
 * internal file when present, otherwise the external file, or null if building the external file
 * throws.
 */
package storage

import android.content.Context
import app.util.createParentFileIfNeeded
import java.io.File

class ObbStorageLocator : StorageFileLocator {

    fun getInternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
    ): File {
        val parentFile = File(File(context.filesDir, "kiki"), storageFolderPath)
        val file = File(parentFile, fileName)
        file.createParentFileIfNeeded()
        return file
    }

    override fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean,
    ): File {
        // storageFolderPath is ignored here, and the file goes directly into the packageName
        // folder under obbDir's parent.
        val externalOBBParentFile = File(context.obbDir.parentFile, context.packageName)
        val file = File(externalOBBParentFile, fileName)
        if (createParentIfNeeded) {
            file.createParentFileIfNeeded()
        }
        return file
    }

    fun getExternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String,
    ): File {
        val parentFile = File(File(context.getExternalFilesDir(null), "kiki"), storageFolderPath)
        val file = File(parentFile, tempFileName)
        file.createParentFileIfNeeded()
        return file
    }


    fun findExistingFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        isFileExists: Boolean,
    ): File? {
        if (!isFileExists) return null

        // Calling getInternalFile prepares its parent as a side effect, even when the file does
        // not exist.
        val internalObbFile = getInternalFile(context, storageFolderPath, fileName)
            .takeIf { it.exists() }
        if (internalObbFile != null) {
            return internalObbFile
        }
        // Any exception while building the external file yields null, including one from preparing
        // its parent under the default flag.
        return try {
            getExternalFile(context, storageFolderPath, fileName)
        } catch (e: Exception) {
            null
        }
    }
}
