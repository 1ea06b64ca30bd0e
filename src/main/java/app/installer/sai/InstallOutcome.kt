package app.installer.sai

import app.installer2.AppInstallStatus

/**
 * How an install ended, with the status code reported for it.
 */
enum class InstallOutcome(private val statusCode: Int) {
    SUCCESS(AppInstallStatus.STATUS_SUCCESS.code),
    FAILURE(AppInstallStatus.STATUS_FAILURE.code),
    CANCELLED(AppInstallStatus.STATUS_FAILURE_ABORTED.code),
    UNKNOWN(-1);

    fun isInstalled(): Boolean = this == SUCCESS

    fun isFailed(): Boolean = this == FAILURE

    fun getStatusCode(): Int = statusCode
}
