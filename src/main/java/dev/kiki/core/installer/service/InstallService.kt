/*
 * A started service that installs an update. For the create-install action it reads an
 * AppDownloaderModel from the intent, passes it to SaiInstallManager together with followState,
 * and collects SessionStateRepository's state flow on the main thread. Each state is routed to
 * InstallViewModel or AppInstallViewModel, which come from the registry's shared ViewModelStore
 * holder, so the results reach code that uses the same view models. stop cancels the collection
 * and stops the service, and onDestroy cancels the whole scope.
 */
package dev.kiki.core.installer.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import androidx.lifecycle.ViewModelProvider
import app.core.ViewModelStoreHolder
import app.install.action.InstallActionType
import app.install.viewmodel.AppInstallViewModel
import app.install.viewmodel.InstallViewModel
import app.installer.SessionStateRepository
import app.installer.sai.InstallOutcome
import app.installer.sai.SaiInstallManager
import app.installer2.InstallState
import app.model.AppDownloaderModel
import app.registry2.ServiceRegistry
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.core.start as launchInstallService

/**
 * Installs an update through [SaiInstallManager] and hands each result to [InstallViewModel].
 */
class InstallService : Service() {
    /**
     * Collection runs on the main thread; the scope lives until onDestroy cancels it.
     */
    private val scope = MainScope()
    /**
     * Only one state collection runs at a time; followState cancels the previous job before
     * launching a new one.
     */
    private var stateJob: Job? = null

    private val installManager: SaiInstallManager by lazy {
        ServiceRegistry.getServices()[SaiInstallManager::class.java.name] as SaiInstallManager
    }
    private val stateRepository: SessionStateRepository by lazy {
        ServiceRegistry.getServices()[SessionStateRepository::class.java.name] as SessionStateRepository
    }
    /**
     * The provider reads the store of the registry's holder, so these view models outlive this
     * service. NewInstanceFactory creates them through their no-argument constructors.
     */
    private val viewModels: ViewModelProvider by lazy {
        val owner = ServiceRegistry.getServices()[ViewModelStoreHolder::class.java.name] as ViewModelStoreHolder
        ViewModelProvider(owner, ViewModelProvider.NewInstanceFactory())
    }
    /**
     * Looked up on each use; the provider returns the instance already kept in the store.
     */
    private val installViewModel: InstallViewModel get() = viewModels[InstallViewModel::class.java]
    private val appInstallViewModel: AppInstallViewModel get() = viewModels[AppInstallViewModel::class.java]

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the part after ".launcher." is compared. An action without that marker is compared
        // whole, because substringAfter then returns the entire string.
        when (intent?.action?.substringAfter(".launcher.")) {
            InstallActionType.CREATE_INSTALL_ACTION.actionName -> {
                // A missing extra, or one that is not an AppDownloaderModel, stops the service
                // without installing.
                val model = intent.getSerializableExtra(EXTRA_MODEL) as? AppDownloaderModel
                if (model != null) installManager.install(model, ::followState) else stopSelf()
            }
            else -> stopSelf()
        }
        // After the process is killed the service is not restarted, so onStartCommand never sees a
        // null intent from a restart.
        return START_NOT_STICKY
    }

    private fun followState(model: AppDownloaderModel) {
        // With no flow in the repository, nothing is collected and nothing stops the service here.
        val states = stateRepository.getStateFlow() ?: return
        stateJob?.cancel()
        stateJob = scope.launch {
            states.collect { state ->
                when (state) {
                    // The Starting state hands the model to AppInstallViewModel, which performs
                    // the install steps.
                    InstallState.Starting -> appInstallViewModel.install(model)
                    is InstallState.UserConfirmPending -> installViewModel.requestUserConfirmation(state.confirmationIntent)
                    InstallState.Cancelled -> finish(InstallOutcome.CANCELLED)
                    is InstallState.Finished -> when {
                        // This is checked before isUiNotifiable: a session that needs the legacy
                        // installer is retried there, and no outcome is reported.
                        state.isNeedsLegacyInstaller -> {
                            installViewModel.retryInstall()
                            stop()
                        }
                        // Only notifiable finishes report an outcome; any other finish stops the
                        // service silently.
                        state.isUiNotifiable -> finish(state.result.outcome)
                        else -> stop()
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun finish(outcome: InstallOutcome) {
        installViewModel.handleInstallStatus(outcome)
        stop()
    }

    private fun stop() {
        // Cancelling first keeps further states from reaching the view models while the service
        // stops.
        stateJob?.cancel()
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_MODEL = "APP_TO_INSTALL"

        /**
         * Puts the model under the same key and action that onStartCommand reads.
         */
        fun start(context: Context, model: AppDownloaderModel) {
            val extras = Bundle().apply { putSerializable(EXTRA_MODEL, model) }
            launchInstallService(context, InstallActionType.CREATE_INSTALL_ACTION, extras)
        }
    }
}
