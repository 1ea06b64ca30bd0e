package dev.kiki.core

import android.content.Context
import app.registry2.ServiceRegistry
import app.update2.UpdateManagerImpl
import kotlin.jvm.JvmStatic

/**
 * Factory that returns the UpdateManager.
 */
object UpdateManagerFactory {

    private var cachedUpdateManager: UpdateManager? = null

    /**
     * Returns the UpdateManager instance.
     *
     * @param context The context.
     * @return The UpdateManager instance.
     */
    @JvmStatic
    fun create(context: Context): UpdateManager {
        // The registry is initialized only on the first call. Later calls ignore their context and
        // return the same instance.
        if (cachedUpdateManager == null) {
            ServiceRegistry.initialize(context)
            cachedUpdateManager = UpdateManagerImpl()
        }
        return cachedUpdateManager!!
    }
}
