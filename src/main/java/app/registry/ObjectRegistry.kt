package app.registry

import android.content.Context

object ObjectRegistry {
    /**
     * Plain HashMap with no locking, so concurrent writers must synchronize externally.
     */
    val instances = HashMap<String, Any>()

    // Accepts any context; no validation is performed.
    fun checkContext(context: Context) {
    }
}
