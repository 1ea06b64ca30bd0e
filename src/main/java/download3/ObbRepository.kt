/*
 * Hands the update's file list, with null taken as empty, to the registered FileDownloader and
 * maps its boolean answer to SUCCESS or FAILURE.
 */
package download3

import app.model.AppDownloaderModel
import app.registry2.ServiceRegistry
import kotlinx.coroutines.CancellationException

/**
 * Moves an update's expansion files into place before its APKs are installed.
 */
class ObbRepository {
    private val fileDownloader: FileDownloader by lazy {
        ServiceRegistry.getServices()[FileDownloader::class.java.name] as FileDownloader
    }

    suspend fun install(model: AppDownloaderModel): InstallResult = try {
        if (fileDownloader.downloadFiles(model.getAppFiles().orEmpty())) InstallResult.SUCCESS else InstallResult.FAILURE
    } catch (e: CancellationException) {
        // Cancellation is returned as CANCEL instead of being rethrown.
        InstallResult.CANCEL
    }
}
