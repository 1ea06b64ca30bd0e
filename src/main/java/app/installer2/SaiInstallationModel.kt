/*
 * Holds the live install state and progress for one download model and copies every assignment
 * into StateFlows that observers collect.
 */
package app.installer2

import app.model.AppDownloaderModel
import kotlinx.coroutines.flow.MutableStateFlow

class SaiInstallationModel(val appDownloaderModel: AppDownloaderModel) {
    /**
     * Starts at -1 until it is assigned.
     */
    var sessionId: Int = -1
    var state: InstallState = InstallState.Idle
        set(value) {
            field = value
            this.stateFlow.value = value
        }
    /**
     * Property initializers write the backing fields directly, so the setter first runs only after
     * stateFlow exists.
     */
    val stateFlow = MutableStateFlow(state)

    var progress = 0
        set(value) {
            field = value
            this.progressFlow.value = value
        }
    val progressFlow = MutableStateFlow(progress)

    override fun toString(): String {
        return "SaiInstallationModel(appDownloaderModel=$appDownloaderModel)"
    }

    override fun hashCode(): Int {
        return appDownloaderModel.hashCode()
    }

    /**
     * Equality rests on appDownloaderModel alone, as hashCode does, so two models with different
     * state or progress still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SaiInstallationModel) return false
        if (appDownloaderModel != other.appDownloaderModel) return false
        return true
    }


}
