package installer

import android.content.Intent

/**
 * Callbacks for the steps of a package install session.
 */
interface InstallSessionCallback {

    /**
     * Called when the install needs to be confirmed.
     *
     * @param sessionId The session ID of the install event.
     * @param packageName The name of the package to be installed.
     * @param confirmationIntent Intent that launches the confirmation dialog for the install.
     */
    fun onConfirmationRequired(
        sessionId: Int,
        packageName: String?,
        confirmationIntent: Intent
    )

    /**
     * Called when the install session is finished.
     *
     * @param sessionId The session ID of the install event.
     * @param packageName The name of the package to be installed.
     */
    fun onSessionFinished(sessionId: Int, packageName: String?)

    /**
     * Called with the result of the package installation.
     *
     * @param sessionId The session ID of the install event.
     * @param packageName The name of the package to be installed.
     * @param packageInstallerResult Result status of the package installation.
     */
    fun onInstallResult(
        sessionId: Int,
        packageName: String?,
        packageInstallerResult: Int
    )
}
