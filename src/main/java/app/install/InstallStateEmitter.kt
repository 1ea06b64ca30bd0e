/*
 * Turns download progress and install outcomes into UpdateState values published on one shared
 * flow, and keeps the code of the last install failure alongside them.
 */
package app.install

import app.update.state.UpdateState
import download.Cancelled
import download.Completed
import download.DownloadState
import download.Failed
import download.Idle
import download.Pending
import download.Queued
import download.Running
import download.Stopped
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class InstallStateEmitter {
    /**
     * With no replay or buffer, each emit suspends until every current collector takes the value,
     * and values emitted while nothing collects are lost.
     */
    private val stateFlow = MutableSharedFlow<UpdateState>()
    val states: Flow<UpdateState> = stateFlow

    var errorCode = 0
        private set

    /**
     * Maps each download state to one fixed update state before publishing it.
     */
    suspend fun emitState(newState: DownloadState) {
        val updateState = when (newState) {
            Pending -> UpdateState.NONE
            Queued -> UpdateState.CHECKING
            Running -> UpdateState.PREPARING
            Stopped -> UpdateState.DOWNLOADING
            Completed -> UpdateState.DOWNLOAD_COMPLETED
            Failed -> UpdateState.DOWNLOAD_FAILED
            Cancelled -> UpdateState.FAILED_STORAGE
            Idle -> UpdateState.CANCELED
        }
        stateFlow.emit(updateState)
    }

    suspend fun emitNone() {
        stateFlow.emit(UpdateState.NONE)
    }

    suspend fun emitCanceled() {
        stateFlow.emit(UpdateState.CANCELED)
    }

    suspend fun emitInstalled() {
        stateFlow.emit(UpdateState.INSTALLED)
    }

    suspend fun emitInstalling() {
        stateFlow.emit(UpdateState.INSTALLING)
    }

    suspend fun emitInstallFailed(errorCode: Int) {
        // Stored before emitting, so a collector reacting to INSTALL_FAILED reads this code rather
        // than the previous one.
        this.errorCode = errorCode
        stateFlow.emit(UpdateState.INSTALL_FAILED)
    }

    suspend fun emitDismissImmediateUpdate() {
        stateFlow.emit(UpdateState.DISMISS_IMMEDIATE_UPDATE)
    }
}
