/*
 * Turns PackageInstaller result broadcasts into calls on one InstallSessionCallback. onReceive
 * reads the status, session id, package name and confirmation intent extras, then picks exactly
 * one callback method from the status. Until setCallback supplies a callback, each broadcast is
 * still parsed but then dropped.
 */
package app.installer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import installer.InstallSessionCallback

class InstallResultReceiver : BroadcastReceiver() {
    companion object

    /**
     * Holds at most one listener: setting a new one replaces the old, and null stops delivery.
     */
    private var callback: InstallSessionCallback? = null

    @JvmName("registerCallback")
    fun setCallback(callback: InstallSessionCallback?) {
        this.callback = callback
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }

        // -999 marks a missing status, distinct from every real PackageInstaller status
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, PackageInstaller.SessionInfo.INVALID_ID)
        // The package the session installs, as the installer reports it; null when it sends none.
        val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
        val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)

        // Success goes to onSessionFinished; every other status, including the -999 missing
        // marker, reaches onInstallResult unchanged.
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without a confirmation intent there is nothing to show the user, so the pending
                // step is reported as an incompatible failure.
                if (confirmIntent == null) {
                    callback?.onInstallResult(sessionId, packageName, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
                } else {
                    callback?.onConfirmationRequired(sessionId, packageName, confirmIntent)
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                callback?.onSessionFinished(sessionId, packageName)
            else ->
                callback?.onInstallResult(sessionId, packageName, status)
        }
    }
}
