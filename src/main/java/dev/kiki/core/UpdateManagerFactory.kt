package dev.kiki.core

import android.content.Context
import app.registry2.ServiceRegistry
import app.update2.UpdateManagerImpl
import kotlin.jvm.JvmStatic

/**
 * UpdateManager klasását қайтаруға арналған factory class.
 */
object UpdateManagerFactory {

    private var cachedUpdateManager: UpdateManager? = null

    /**
     * UpdateManager инстанцияны қайтару.
     *
     * @param context Контекст.
     * @return UpdateManager инстанция.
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
