package storage2

import android.content.Context
import app.core.SdkVersionChecker
import app.registry2.ServiceRegistry
import app.storage.file.FileStorage
import app.util.moveFile
import download.DownloadablePart
import java.io.File

class FileManager {

    /**
     * Resolved from ServiceRegistry on first use; a missing entry fails at the cast.
     */
    private val manager: Context by lazy(ContextProvider)

    private val installer: SdkVersionChecker by lazy(BuildInfoProvider)

    private val context: Context
        get() = manager

    /**
     * The complete file is deleted even when temp files are kept.
     */
    fun clearStorage(storageBehaviour: FileStorage, removeTempFiles: Boolean) {
        storageBehaviour.getCompleteFile(context)?.delete()

        if (!removeTempFiles) {
            return
        }

        val internalTempFile = storageBehaviour.getInternalTempFile(context)
        if (internalTempFile.exists()) {
            internalTempFile.delete()
        }
        val externalTempFile = storageBehaviour.getExternalTempFile(context)
        if (externalTempFile.exists()) {
            externalTempFile.delete()
        }
    }

    suspend fun applyDiffPatch(sourceFile: File, downloadablePart: DownloadablePart): Boolean {
        // Without an expansion file there is no patch target, so false.
        val expansionFile = downloadablePart.storageBehaviour.getExternalFile(context) ?: return false

        // A null result from the move counts as failure.
        return performPatch(sourceFile, expansionFile) ?: false
    }

    fun deleteFile(file: File): Boolean {
        // Exceptions from delete, such as SecurityException, are reported as false rather than
        // thrown.
        return try {
            file.delete()
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun performPatch(source: File, destination: File): Boolean? {
        return source.moveFile(destination)
    }

    private object BuildInfoProvider : () -> SdkVersionChecker {

        override fun invoke() =
            ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

    private object ContextProvider : () -> Context {

        override fun invoke() = ServiceRegistry.getServices()[Context::class.java.name] as Context

    }
}
