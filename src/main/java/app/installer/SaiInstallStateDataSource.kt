/*
 * Reads and writes the install state of the current downloader held by the registered
 * DownloaderHolder. Each call returns null or does nothing when no downloader is present.
 */
package app.installer

import app.installer.sai.DownloaderHolder
import app.installer2.InstallState
import app.registry2.ServiceRegistry
import kotlinx.coroutines.flow.StateFlow

class SaiInstallStateDataSource {
    /**
     * This is resolved from ServiceRegistry on first use. The cast throws if the entry is missing
     * or has another type.
     */
    private val modelHolder: DownloaderHolder by lazy {
        ServiceRegistry.getServices()[DownloaderHolder::class.java.name] as DownloaderHolder
    }

    @Synchronized
    fun getStateFlow(): StateFlow<InstallState?>? {
        return modelHolder.getDownloader()?.stateFlow
    }

    @Synchronized
    fun getState(): InstallState? {
        return modelHolder.getDownloader()?.state
    }

    @Synchronized
    fun setState(state: InstallState) {
        modelHolder.getDownloader()?.state = state
    }
}
