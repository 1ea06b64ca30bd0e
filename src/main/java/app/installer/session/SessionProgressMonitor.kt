/*
 * Relays PackageInstaller session progress into the downloader held by DownloaderHolder. register
 * attaches the single sessionCallback instance through the given Context, and unregister detaches
 * that same instance through the Context from ServiceRegistry. Because the field never changes,
 * each register can be matched by an unregister.
 */
package app.installer.session

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import app.installer.sai.DownloaderHolder
import app.installer.sai.SessionCallbackBase
import app.registry2.ServiceRegistry

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class SessionProgressMonitor {
    private val contextLazy = lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }
    private val context: Context
        get() = contextLazy.value

    private val modelLazy = lazy {
        ServiceRegistry.getServices()[DownloaderHolder::class.java.name] as DownloaderHolder
    }
    private val model: DownloaderHolder
        get() = modelLazy.value
    /**
     * Only progress changes are handled here, and the session id is ignored, so progress from any
     * session is reported.
     */
    private val sessionCallback: PackageInstaller.SessionCallback = object : SessionCallbackBase() {
        override fun onProgressChanged(sessionId: Int, progress: Float) {
            reportProgress(progress)
        }
    }

    private companion object

    private fun reportProgress(value: Float) {
        // The platform reports progress from 0 to 1. Scaling by 100 and truncating gives a
        // percent: for example, 0.456 becomes 45.
        model.getDownloader()?.progress = (value * 100).toInt()
    }

    fun register(context: Context) {
        val packageManager = context.packageManager
        packageManager.packageInstaller.registerSessionCallback(sessionCallback)
    }

    fun unregister() {
        val packageManager = context.packageManager
        packageManager.packageInstaller.unregisterSessionCallback(sessionCallback)
    }
}
