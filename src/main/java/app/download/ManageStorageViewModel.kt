/*
 * Builds the intent for the system screen where the user frees storage, delivers it once to the UI
 * through a single-event LiveData, then asks the install-state emitter for its "none" state. Both
 * collaborators are fetched lazily from ServiceRegistry by class name.
 */
package app.download

import android.content.Intent
import android.os.Build
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.SdkVersionChecker
import app.core.SingleLiveEvent
import app.install.InstallStateEmitter
import kotlinx.coroutines.launch
import app.registry2.ServiceRegistry

class ManageStorageViewModel : ViewModel() {

    companion object {}

    /**
     * The cast throws if the registry holds no entry, or another type, under this key.
     */
    private val buildInfo by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }
    private val useCase by lazy {
        ServiceRegistry.getServices()[InstallStateEmitter::class.java.name] as InstallStateEmitter
    }

    private val intentEvent = SingleLiveEvent<Intent>()

    val intent: LiveData<Intent?> = intentEvent

    // Space asked from the system storage manager (60 MiB)
    private val requestedBytes: Long
        get() = 60L * 1024 * 1024

    fun requestStorageAccess() {
        // API 25 and up opens the manage-storage screen, API 26 and up also asks for the bytes on
        // the default volume, and older versions get the internal storage settings screen.
        val intent =
            if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.N_MR1)) {
                Intent(StorageManager.ACTION_MANAGE_STORAGE).apply {
                    if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.O)) {
                        putExtra(StorageManager.EXTRA_REQUESTED_BYTES, requestedBytes)
                        putExtra(StorageManager.EXTRA_UUID, StorageManager.UUID_DEFAULT)
                    }
                }
            } else {
                Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            }

        intentEvent.value = intent
        viewModelScope.launch {
            useCase.emitNone()
        }
    }
}
