/*
 * Exposes the current downloader's install state flow by delegating to the registered
 * SaiInstallStateDataSource. The flow is null when no downloader exists.
 */
package app.installer

import app.core.SdkVersionChecker
import app.installer.sai.DownloaderHolder
import app.installer2.InstallState
import app.registry2.ServiceRegistry
import download3.ObbProgressCallback
import kotlinx.coroutines.flow.StateFlow

class SessionStateRepository : ObbProgressCallback {
    private val modelHolder: DownloaderHolder by lazy {
        ServiceRegistry.getServices()[DownloaderHolder::class.java.name] as DownloaderHolder
    }

    /**
     * Looked up from ServiceRegistry on the first call to getStateFlow, not at construction.
     */
    private val stateDataSource: SaiInstallStateDataSource by lazy {
        ServiceRegistry.getServices()[SaiInstallStateDataSource::class.java.name] as SaiInstallStateDataSource
    }

    private val buildInfo: SdkVersionChecker by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

    fun getStateFlow(): StateFlow<InstallState?>? = stateDataSource.getStateFlow()
}
