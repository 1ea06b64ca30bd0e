/*
 * Reads the host app's manifest meta-data to supply an app token and an optional server URL. The
 * Context comes lazily from ServiceRegistry, so a Context must be registered under Context's class
 * name before either getter is first called.
 */
package app.config

import android.content.Context
import android.content.pm.PackageManager
import app.registry2.ServiceRegistry

class AppTokenProvider {
    private val context: Context by lazy(AppContextSupplier)

    fun getAppToken(): String {
        val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // Throws when the meta-data bundle or the token entry is absent. A non-string value is
        // turned into text with toString.
        return ai.metaData?.get("dev.kiki.core.APP_TOKEN")?.toString() ?: throw IllegalStateException("missing appToken, please add your app token in manifest file")
    }

    /** The update server address from the host app's manifest, or null when it names none. */
    fun getServerUrl(): String? = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.get("dev.kiki.core.SERVER_URL")?.toString()

    object AppContextSupplier : (() -> Context) {
        override fun invoke(): Context {
            return ServiceRegistry.getServices()[Context::class.java.name] as Context
        }
    }
}
