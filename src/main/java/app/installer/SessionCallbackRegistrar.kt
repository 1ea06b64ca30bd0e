/*
 * Turns PackageInstaller session callbacks into InstallerEvent values and passes them, with the
 * session id, to the function given at construction. Only session creation and finish are
 * forwarded. Creation becomes Started and finish becomes Finished, and both are tagged with the
 * package name that PackageSessionManager reports for that session. registerCallback must run
 * before unregisterCallback has anything to remove.
 */
package app.installer

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import app.installer.sai.PackageSessionManager
import app.installer.sai.SessionCallbackBase
import app.installer2.InstallerEvent

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class SessionCallbackRegistrar(private val context: Context,
    private val packageInstallerSessionUtils: PackageSessionManager,
    private val dispatchCallbackFunc: (Int, InstallerEvent) -> Unit) {
    /**
     * Built once and kept in a field so that unregisterCallback removes the same instance that
     * registerCallback added. Unregistering needs the registered instance, not a new one.
     */
    private val sessionCallback: PackageInstaller.SessionCallback = createSessionCallback()

    private fun createSessionCallback(): PackageInstaller.SessionCallback {
        // Only onCreated and onFinished are overridden here, so other session events fall through
        // to SessionCallbackBase.
        return object : SessionCallbackBase() {
            override fun onCreated(sessionId: Int) {
                notifyCreated(sessionId)
            }

            override fun onFinished(sessionId: Int, success: Boolean) {
                notifyFinished(sessionId, success)
            }
        }
    }

    private fun notifyCreated(sessionId: Int) {
        val packageName =
            packageInstallerSessionUtils.getSessionPackageName(sessionId)
        val state = InstallerEvent.Started(sessionId, packageName)
        dispatchCallbackFunc.invoke(sessionId, state)
    }

    /**
     * The package name is looked up again at finish time rather than reused from creation, so each
     * event depends on the session still being queryable.
     */
    private fun notifyFinished(sessionId: Int, success: Boolean) {
        val packageName =
            packageInstallerSessionUtils.getSessionPackageName(sessionId)
        // Finished carries only the success flag, not an installer status code.
        val state = InstallerEvent.Finished(sessionId, packageName, success)
        dispatchCallbackFunc.invoke(sessionId, state)
    }

    fun registerCallback(context: Context) {
        val packageManager = context.packageManager
        packageManager.getPackageInstaller()
            .registerSessionCallback(sessionCallback)
    }

    fun unregisterCallback() {
        val packageManager = context.packageManager
        packageManager.getPackageInstaller()
            .unregisterSessionCallback(sessionCallback)
    }
}
