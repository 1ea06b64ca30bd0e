/*
 * Watches the download manager's status stream and, when a download reaches Completed, either
 * starts the install service or hands the model to the UI. Installer results come back through
 * handleInstallStatus, which maps each outcome onto the state emitter or the download manager.
 * Each dependency is looked up lazily from the service registry by class name, so it must be
 * registered before first use. pendingModel keeps the last model given to beginInstall so that
 * retryInstall can replay the same decision.
 */
package app.install.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.ActivityLaunchRequest
import app.model.AppDownloaderModel
import app.model.ChannelType
import app.registry2.ServiceRegistry
import app.core.SdkVersionChecker
import app.core.GlobalDispatchers
import app.core.SingleLiveEvent
import app.install.InstallStateEmitter
import dev.kiki.core.installer.service.InstallService
import app.installer.sai.InstallOutcome
import app.installer.sai.SaiInstallManager
import app.update2.DownloadManager
import download.Completed
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class InstallViewModel : ViewModel() {
    /**
     * A missing registry entry fails this non-null cast on first access, not at construction.
     */
    private val appContext: Context by lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }
    private val buildInfo: SdkVersionChecker by lazy { ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker }
    private val installRepository: SaiInstallManager by lazy {
        ServiceRegistry.getServices()[SaiInstallManager::class.java.name] as SaiInstallManager
    }
    private val dispatchers: GlobalDispatchers by lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }
    private val installModelSource = SingleLiveEvent<AppDownloaderModel>()
    val installModel: LiveData<AppDownloaderModel?> = installModelSource
    private val eventSource = SingleLiveEvent<Any>()
    private val events: LiveData<Any?> = eventSource
    private val completionSource = SingleLiveEvent<Unit>()
    private val completion: LiveData<Unit?> = completionSource
    private val intentSource = SingleLiveEvent<ActivityLaunchRequest>()
    val intentRequest: LiveData<ActivityLaunchRequest?> = intentSource
    /**
     * Written only by beginInstall; read through requireModel and by retryInstall.
     */
    private var pendingModel: AppDownloaderModel? = null
    private var installStateJob: Job? = null
    private val updateStateUseCase: InstallStateEmitter by lazy {
        ServiceRegistry.getServices()[InstallStateEmitter::class.java.name] as InstallStateEmitter
    }
    private var statusText: String = ""
    private var autoInstallEnabled: Boolean = true
    private val updateRepository: DownloadManager by lazy {
        ServiceRegistry.getServices()[DownloadManager::class.java.name] as DownloadManager
    }

    /**
     * Throws IllegalArgumentException when no model has been set; beginInstall assigns the model
     * just before calling this, so calls made there find it set.
     */
    private fun requireModel(): AppDownloaderModel {
        return pendingModel
            ?: throw IllegalArgumentException("Required value was null.")
    }

    fun observeInstallState() {
        // One collector for the life of viewModelScope, however often the screen opens.
        if (installStateJob?.isActive == true) return
        // The collector runs in viewModelScope, so it stops when the ViewModel is cleared.
        installStateJob = viewModelScope.launch {
            updateRepository.status.collect { state ->
                if (state != Completed) return@collect
                // Only Completed states reach here; a null model is skipped without any state change.
                val model = updateRepository.appDownloaderModel
                if (model != null) {
                    beginInstall(model)
                }
            }
        }
    }

    /**
     * The model is stored before any requireModel call below, which depends on it being set.
     */
    private fun beginInstall(model: AppDownloaderModel) {
        pendingModel = model
        
        // Emit Installing state when the install begins
        viewModelScope.launch {
            // Runs in its own coroutine, so the Installing state may be emitted after the branch
            // below has already started or aborted the install.
            updateStateUseCase.emitInstalling()
        }
        
        // shouldAutoInstall can switch the model's channel to LEGACY as a side effect before
        // either branch runs.
        if (shouldAutoInstall(requireModel())) {
            startInstallService(requireModel())
        } else {
            installRepository.abortInstallation()
            // postValue lets observers receive the model when this is reached from a non-main
            // thread.
            installModelSource.postValue(requireModel())
        }
    }

    fun handleInstallStatus(installStatus: InstallOutcome) {
        viewModelScope.launch {
            // Branches are checked in order; an outcome that is neither CANCELLED, UNKNOWN,
            // installed nor failed does nothing.
            when {
                installStatus == InstallOutcome.CANCELLED -> {
                    // Cancellation is reported to both the download manager and the state emitter.
                    updateRepository.emitCanceled()
                    updateStateUseCase.emitCanceled()
                }

                installStatus == InstallOutcome.UNKNOWN -> {
                    // UNKNOWN emits no install state; it only resets the install-model event.
                    installModelSource.reset()
                }

                installStatus.isInstalled() -> {
                    updateStateUseCase.emitInstalled()
                }
                
                installStatus.isFailed() -> {
                    // Emit Failed state with status code
                    updateStateUseCase.emitInstallFailed(installStatus.getStatusCode())
                }
            }
        }
    }

    /**
     * Example: no legacy installer needed, download incomplete, not forced, SAI available and the
     * model SAI-eligible gives true; the same case with SAI unavailable gives false.
     */
    private fun shouldAutoInstall(installer: AppDownloaderModel): Boolean {
        // Once the session installer has handed the model over to the legacy installer, the model
        // goes to the UI instead.
        if (installRepository.needsLegacyInstaller()) {
            installer.setChannel(ChannelType.LEGACY)
            return false
        }

        return installer.isDownloadComplete ||
                installer.isForceInstall ||
                (installRepository.isSaiAvailable() &&
                        installer.isSaiEligible())
    }

    private fun startInstallService(appToInstall: AppDownloaderModel) {
        InstallService.start(appContext, appToInstall)
    }

    fun requestUserConfirmation(confirmationIntent: Intent) {
        val intent =
            confirmationIntent.apply {
                // apply mutates the caller's intent itself rather than a copy, so the caller sees
                // these extras too.
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, appContext.packageName)
            }

        val request =
            ActivityLaunchRequest(
                intent,
                1400,
            )

        // Confirmation requested → Installing
        viewModelScope.launch {
            updateStateUseCase.emitInstalling()
        }

        // Setting value directly requires the main thread, unlike the postValue used in
        // beginInstall.
        intentSource.value = request
    }

    fun stopInstall() {
        installRepository.resumeInstallation()
    }

    fun retryInstall() {
        // Retry the pending install, if any
        pendingModel?.let { beginInstall(it) }
    }

    fun clearUpdateCache() {
        // Only signals cancellation to the download manager; pendingModel is left as it is.
        viewModelScope.launch {
            updateRepository.emitCanceled()
        }
    }

    companion object
}
