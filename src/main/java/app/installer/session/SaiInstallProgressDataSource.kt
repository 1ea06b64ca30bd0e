/*
 * Ties installer session progress monitoring to this object's lifetime: construction may start a
 * SessionProgressMonitor, and release stops it. The SDK checker and the Context both come from
 * ServiceRegistry, so they must be registered before construction.
 */
package app.installer.session

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import app.core.SdkVersionChecker
import app.installer.sai.DownloaderHolder
import app.registry2.ServiceRegistry

class SaiInstallProgressDataSource {
    private val modelHolderLazy = lazy {
        ServiceRegistry.getServices()[DownloaderHolder::class.java.name] as DownloaderHolder
    }
    private var monitor: SessionProgressMonitor? = null

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerMonitor(context: Context) {
        monitor?.register(context)
    }

    init {
        val buildInfo =
            ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
        // The monitor exists only on API 21 and above; below that it stays null and release does
        // nothing.
        if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            monitor = SessionProgressMonitor()
            registerMonitor(ServiceRegistry.getServices()[Context::class.java.name] as Context)
        }
    }

    fun release() {
        // This checks the platform level directly, not through SdkVersionChecker; the ?. call
        // covers a monitor that was never created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            monitor?.unregister()
        }
    }
}
