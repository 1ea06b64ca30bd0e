/*
 * Deletes and moves the files behind a part's FileStorage. Context and SdkVersionChecker are
 * fetched from ServiceRegistry by class name on first use and then kept; each cast throws if the
 * registry holds no matching entry.
 */
package storage2

import android.content.Context
import app.core.SdkVersionChecker
import app.registry2.ServiceRegistry
import app.storage.file.FileStorage
import app.util.moveFile
import download.DownloadablePart
import java.io.File

class FileManager {

    private val context: Context by lazy(ContextProvider)

    private val buildInfo: SdkVersionChecker by lazy(BuildInfoProvider)

    fun clearStorage(storageBehaviour: FileStorage, removeTempFiles: Boolean) {
        // The complete file is deleted whenever it is present; the temp files only when asked.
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

    suspend fun moveToStorage(sourceFile: File, downloadablePart: DownloadablePart): Boolean {
        // Without a destination file there is nowhere to move to, so false.
        val destinationFile = downloadablePart.storageBehaviour.getExternalFile(context) ?: return false

        // A null from moveFile is reported as false, the same as a missing destination.
        return move(sourceFile, destinationFile) ?: false
    }

    fun deleteFile(file: File): Boolean {
        return try {
            // Any exception from delete, such as a SecurityException, becomes false rather than
            // propagating.
            file.delete()
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun move(source: File, destination: File): Boolean? {
        return source.moveFile(destination)
    }

    private object BuildInfoProvider : () -> SdkVersionChecker {

        /**
         * Keyed by the fully qualified class name, as is the Context lookup below.
         */
        override fun invoke() =
            ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

    private object ContextProvider : () -> Context {

        override fun invoke() = ServiceRegistry.getServices()[Context::class.java.name] as Context

    }
}
