/*
 * Starts an app install off the main thread: install() launches a coroutine on the IO dispatcher,
 * has ObbRepository install the model, then passes the resulting state to SaiInstallManager.
 */
package app.install.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.GlobalDispatchers
import app.registry2.ServiceRegistry
import app.installer.sai.SaiInstallManager
import download3.ObbRepository
import kotlinx.coroutines.launch
import app.model.AppDownloaderModel

class AppInstallViewModel : ViewModel() {
    // Services are looked up lazily in the registry by their class name
    private val saiInstallRepository: SaiInstallManager by lazy {
        // The cast throws if the registry has nothing, or another type, under this key.
        ServiceRegistry.getServices()[SaiInstallManager::class.java.name] as SaiInstallManager
    }
    private val obbRepository: ObbRepository by lazy {
        ServiceRegistry.getServices()[ObbRepository::class.java.name] as ObbRepository
    }
    private val dispatchers: GlobalDispatchers by lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }
    fun install(appDownloadModel: AppDownloaderModel) {
        // viewModelScope cancels this coroutine when the ViewModel is cleared, so result handling
        // may never run.
        viewModelScope.launch(dispatchers.io) {
            val state = obbRepository.install(appDownloadModel)
            saiInstallRepository.handleInstallResult(state)
        }
    }
}
