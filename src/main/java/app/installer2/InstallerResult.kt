/*
 * Result of one install attempt: it needs user confirmation through the carried intent, it
 * succeeded, or it failed with the raw package installer result code.
 */
package app.installer2

import android.content.Intent

sealed class InstallerResult {
    data class NeedUserConfirm(
        val sessionId: Int,
        val packageName: String?,
        val confirmationIntent: Intent
    ) : InstallerResult()

    data class Success(
        val sessionId: Int,
        val packageName: String?
    ) : InstallerResult()

    data class Failure(
        val sessionId: Int,
        val packageName: String?,
        val packageInstallerResult: Int
    ) : InstallerResult()
}
