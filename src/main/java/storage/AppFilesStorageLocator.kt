/*
 * Resolves a folder path and file name to a file under kiki in either internal filesDir or
 * getExternalFilesDir(null). Regular and temp getters produce identical paths, and only the
 * supplied name differs. findExistingFile checks internal storage first and uses the external
 * location as a fallback.
 */
package storage

import android.content.Context
import app.util.createParentFileIfNeeded
import java.io.File

class AppFilesStorageLocator : StorageFileLocator {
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
        val parentFile = File(File(context.getExternalFilesDir(null), "kiki"), storageFolderPath)
        val file = File(parentFile, fileName)
        // The other getters in this class always call createParentFileIfNeeded. Here the caller
        // decides, and the default is true.
        if (createParentIfNeeded) {
            file.createParentFileIfNeeded()
        }
        return file
    }

    fun getInternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String,
    ): File {
        val parentFile = File(File(context.filesDir, "kiki"), storageFolderPath)
        val file = File(parentFile, tempFileName)
        file.createParentFileIfNeeded()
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
        // A false isFileExists yields null. Example: with folder obb and name data,
        // filesDir/kiki/obb/data is returned if it exists. Otherwise the external counterpart is
        // returned unchecked, and its parent is prepared through the default flag.
        if (!isFileExists) return null

        // Internal storage first, external storage as fallback
        return getInternalFile(context, storageFolderPath, fileName)
            .takeIf { it.exists() }
            ?: getExternalFile(context, storageFolderPath, fileName)
    }

}
