/*
 * Events reported as an install session moves forward, each keyed by session id with an optional
 * package name. These are plain classes, not data classes, so two events compare by identity.
 * Completed carries the raw package installer status code.
 */
package app.installer2

import android.content.Intent

sealed class InstallerEvent {
    class Ready(val sessionId: Int, val packageName: String?) : InstallerEvent()
    class UserActionRequired(
        val sessionId: Int,
        val packageName: String?,
        val confirmationIntent: Intent
    ) : InstallerEvent()
    class Started(val sessionId: Int, val packageName: String?) : InstallerEvent()

    class Completed(
        val sessionId: Int,
        val packageName: String?,
        val packageInstallerStatusCode: Int
    ) : InstallerEvent()

    class Finished(
        val sessionId: Int,
        val packageName: String?,
        val isSuccess: Boolean,
    ) : InstallerEvent()
}
