/*
 * Models the stages of one installation as a sealed hierarchy, running from Idle through session
 * creation and user confirmation to a result. Finished wraps another state together with a UI
 * flag, so the derived flags check both the bare state and the wrapped one. outcome folds these
 * flags into the shared InstallOutcome values.
 */
package app.installer2

import android.content.Intent
import app.installer.sai.InstallOutcome

sealed class InstallState {

    /**
     * Only a Finished wrapper counts here, so a bare NeedsLegacyInstaller returns false.
     */
    val isNeedsLegacyInstaller: Boolean
        get() = this is Finished && result is NeedsLegacyInstaller

    val isSuccess: Boolean
        get() = (this is Finished && result is Success) || this is Success

    /**
     * Aborted failures are excluded from this flag, and dismissed ones are excluded too because
     * isAborted includes them.
     */
    val isFailure: Boolean
        get() = (this is Finished && result is Failure && !result.isAborted) || (this is Failure && !isAborted)

    /**
     * Success is checked first. For example, a bare Failure with STATUS_FAILURE_DISMISSED has
     * isAborted true and maps to CANCELLED, while one with STATUS_FAILURE_CONFLICT maps to
     * FAILURE.
     */
    val outcome: InstallOutcome
        get() = if (this.isSuccess) {
            InstallOutcome.SUCCESS
        } else if (this is Failure && (this.isAborted || this.isDismissed)) InstallOutcome.CANCELLED
        else if (this.isFailure) InstallOutcome.FAILURE
        else InstallOutcome.UNKNOWN

    object Idle : InstallState()

    object Starting : InstallState()

    object Cancelled : InstallState()

    data class Created(val sessionId: Int) : InstallState()

    data class UserConfirmPending(
        val sessionId: Int,
        val confirmationIntent: Intent,
        val committedSessionProgress: Int
    ) : InstallState()

    data class UserConfirmed(
        val sessionId: Int
    ) : InstallState()

    data class Finished(
        val result: InstallState,
        val isUiNotifiable: Boolean
    ) : InstallState()

    data class Success(
        val saiAppInstallationStatus: AppInstallStatus = AppInstallStatus.STATUS_SUCCESS
    ) : InstallState()


    data class NeedsLegacyInstaller(
        val saiAppInstallationStatus: AppInstallStatus = AppInstallStatus.STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER
    ) : InstallState()

    data class Failure(
        val sessionId: Int,
        val saiAppInstallationStatus: AppInstallStatus
    ) : InstallState() {
        /**
         * Also true when the failure is dismissed, so this flag covers both statuses.
         */
        val isAborted: Boolean
            get() = saiAppInstallationStatus == AppInstallStatus.STATUS_FAILURE_ABORTED || this.isDismissed

        val isDismissed: Boolean
            get() = saiAppInstallationStatus == AppInstallStatus.STATUS_FAILURE_DISMISSED
    }
}
