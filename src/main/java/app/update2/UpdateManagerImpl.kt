/*
 * Implements the update manager by connecting services from the service registry to client
 * listeners. Construction starts coroutines on a main-thread scope: one refreshes the share link,
 * one relays install states (as public statuses, plus an error code on failure), and one relays
 * download progress. The startUpdateFlow overloads either open the update screen or, when UI is
 * hidden, check for an update and start it through the download manager. The listener list is
 * shared by those collectors and by register/unregister, so every access goes through one lock.
 */
package app.update2

import android.app.Activity
import android.content.Context
import api.ApiResult
import app.install.InstallStateEmitter
import app.registry2.ServiceRegistry
import app.update.info.toUpdateInfo
import app.update.info.toUpdateInfoException
import app.update.state.UpdateState
import dev.kiki.core.UpdateManager
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.ui.UpdateActivity
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class UpdateManagerImpl : UpdateManager {
  private val listeners = mutableListOf<UpdateStateListener>()

  /**
   * Each service is looked up by class name on first use; the cast throws if the entry is missing
   * or has another type.
   */
  private val updateRepository: DownloadManager by lazy {
    ServiceRegistry.getServices()[DownloadManager::class.java.name] as DownloadManager
  }

  private val configRepository: ShareLinkSyncer by lazy {
    ServiceRegistry.getServices()[ShareLinkSyncer::class.java.name] as ShareLinkSyncer
  }

  private val lock = Any()

  private val stateUseCase: InstallStateEmitter by lazy {
    ServiceRegistry.getServices()[InstallStateEmitter::class.java.name] as InstallStateEmitter
  }

  private val scope = MainScope()

  /**
   * Reading the lazy services here resolves them during construction, so the registry must already
   * hold them. updateVersionIfChanged runs synchronously on the constructing thread.
   */
  init {
    fetchConfigInBackground()
    observeUpdateState()
    observeDownloadProgress()
    updateRepository.updateVersionIfChanged()
  }

  private fun fetchConfigInBackground() {
    scope.launch {
      configRepository.refreshShareLink()
    }
  }


  /**
   * Listeners are called while the lock is held, so register and unregister from other threads
   * wait until every callback returns. They are called from a copy, so a callback may register or
   * unregister a listener itself.
   */
  private fun notifyListeners(block: UpdateStateListener.() -> Unit) {
    synchronized(lock) {
      listeners.toList().forEach(block)
    }
  }

  private fun observeUpdateState() {
    scope.launch {
      stateUseCase.states
        .collect { state ->
          notifyListeners { onUpdateStatusChanged(state.toUpdateStatus()) }
          // Listeners get the FAILED status first and then the error code, in two separate
          // notifications.
          if (state.isFailed()) {
            val errorCode = state.mapErrorCode(stateUseCase.errorCode)
            notifyListeners { onUpdateErrorHappened(errorCode) }
          }
        }
    }
  }

  private fun observeDownloadProgress() {
    scope.launch {
      updateRepository.state
        .collect { state ->
          notifyListeners { onDownloadProgressChanged(state.totalSize, state.downloadedSize) }
        }
    }
  }

  /**
   * PREPARING is reported as DOWNLOADING. The three failure states all become FAILED, so only
   * mapErrorCode keeps the specific cause.
   */
  private fun UpdateState.toUpdateStatus(): UpdateStatus = when (this) {
    UpdateState.NONE -> UpdateStatus.NONE
    UpdateState.DOWNLOADING,
    UpdateState.PREPARING,
    -> UpdateStatus.DOWNLOADING

    UpdateState.DOWNLOAD_COMPLETED -> UpdateStatus.DOWNLOADED
    UpdateState.INSTALLING -> UpdateStatus.INSTALLING
    UpdateState.INSTALLED -> UpdateStatus.INSTALLED
    UpdateState.CHECKING -> UpdateStatus.CHECKING
    UpdateState.UP_TO_DATE -> UpdateStatus.UP_TO_DATE
    UpdateState.INSTALL_FAILED,
    UpdateState.DOWNLOAD_FAILED,
    UpdateState.FAILED_STORAGE,
    -> UpdateStatus.FAILED

    UpdateState.DISMISS_IMMEDIATE_UPDATE ->  UpdateStatus.CANCELED_IMMEDIATE_UPDATE
    UpdateState.CANCELED -> UpdateStatus.CANCELED
  }

  /**
   * Storage failure gives 10 and cancellation gives 11. Every other state passes through the
   * emitter's errorCode, e.g. INSTALL_FAILED reports whatever stateUseCase.errorCode holds when
   * the state is collected.
   */
  private fun UpdateState.mapErrorCode(installErrorCode: Int): Int {
    return when (this) {
      UpdateState.FAILED_STORAGE -> 10
      UpdateState.CANCELED -> 11
      else -> installErrorCode
    }
  }


  /**
   * The listener is called later, from the launched coroutine, after this method has returned.
   */
  override fun checkUpdateInfoStatus(updateInfoListener: UpdateInfoListener) {
    scope.launch {
      when (val result = updateRepository.checkUpdate()) {
        is ApiResult.Success -> {
          val response = result.value
          updateInfoListener.onSuccess(response.toUpdateInfo())
        }

        is ApiResult.Failure -> {
          val error = result.error
          updateInfoListener.onFailure(error.toUpdateInfoException())
        }
      }
    }
  }

  /**
   * Null or false opens the update screen, and updateInfo is then not read. A finishing Activity
   * starts neither path.
   */
  override fun startUpdateFlow(context: Context, updateInfo: UpdateInfo, shouldHideUi: Boolean?) {
    if (context is Activity && context.isFinishing) return

    if (shouldHideUi == true) {
      if (updateInfo.isUpdateAvailable(context)) {
        scope.launch {
          updateRepository.startUpdate()
        }
      }
    } else {
      context.startActivity(UpdateActivity.createIntent(context))
    }
  }

  override fun startUpdateFlow(context: Context, updateInfo: UpdateInfo) {
    startUpdateFlow(context, updateInfo, false)
  }

  /**
   * The hidden path checks first and also reports the check result to registered listeners through
   * onGetUpdateInfo. The finishing check happens inside onSuccess because the Activity can finish
   * while the check runs. A failure is reported whatever the context's state.
   */
  override fun startUpdateFlow(context: Context, shouldHideUi: Boolean?) {
    if (shouldHideUi == true) {
      checkUpdateInfoStatus(object : UpdateInfoListener {
        override fun onSuccess(updateInfo: UpdateInfo) {
          if (context is Activity && context.isFinishing) return
          notifyListeners { onGetUpdateInfo(UpdateInfoResult.Success(updateInfo)) }
          if (updateInfo.isUpdateAvailable(context)) {
            scope.launch {
              updateRepository.startUpdate()
            }
          }
        }

        override fun onFailure(cause: UpdateInfoException) {
          notifyListeners { onGetUpdateInfo(UpdateInfoResult.Failure(cause)) }
        }
      })
    } else {
      if (context is Activity && context.isFinishing) return
      context.startActivity(UpdateActivity.createIntent(context))
    }
  }

  override fun startUpdateFlow(context: Context) {
    startUpdateFlow(context, false)
  }


  override fun registerListener(updateStateListener: UpdateStateListener) {
    synchronized(lock) {
      listeners.add(updateStateListener)
    }
  }

  override fun unregisterListener(updateStateListener: UpdateStateListener) {
    synchronized(lock) {
      listeners.remove(updateStateListener)
    }
  }

  override fun cancelUpdateFlow() {
    // Stops the download through the download manager, as the screen's cancel does; the scope
    // stays alive for later checks and updates.
    scope.launch { updateRepository.cancelAll() }
    // Listeners hear CANCELED right away, without waiting for the launched cancelAll.
    notifyListeners { onUpdateStatusChanged(UpdateStatus.CANCELED) }
  }

  /**
   * The value is read on each access, so it can change once the refresh launched in init
   * completes.
   */
  override val shareLink: String
    get() = configRepository.shareLink

  private companion object
}
