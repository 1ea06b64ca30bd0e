/*
 * Typed get and put over a SharedPreferences file named by each subclass. The Context is fetched
 * lazily from ServiceRegistry, so a Context must be registered before the first get or put. Both
 * directions dispatch on the runtime type of the value. Only String, Int, Float, Double, Long and
 * Boolean are accepted, and anything else throws IllegalArgumentException.
 */
package app.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import app.registry2.ServiceRegistry

abstract class PreferenceStore {

    private object PreferenceContextSupplier : (() -> Context) {
        override fun invoke(): Context {
            return ServiceRegistry.getServices()[Context::class.java.name] as Context
        }
    }

    private val appContext: Context by lazy(PreferenceContextSupplier)

    /**
     * Lazy, so the abstract preferencesName is read only on first use, after the subclass has set
     * it.
     */
    private val preferences: SharedPreferences by lazy { appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE) }

    abstract val preferencesName: String

    // Doubles are kept as floats, SharedPreferences has no double type.
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, defaultValue: T): T {
        // The branch is picked from defaultValue, so a null default matches none and throws.
        return when (defaultValue) {
            is String -> preferences.getString(key, defaultValue)
            is Int -> preferences.getInt(key, defaultValue)
            is Float -> preferences.getFloat(key, defaultValue)
            is Double -> preferences.getFloat(key, defaultValue.toFloat())
            is Long -> preferences.getLong(key, defaultValue)
            is Boolean -> preferences.getBoolean(key, defaultValue)
            else -> throw IllegalArgumentException("getValue Type of value is not supported")
        } as T
    }

    @SuppressLint("ApplySharedPref")
    fun <T> put(key: String, value: T, commit: Boolean = false) {
        // With commit the write is synchronous. Otherwise apply queues it asynchronously.
        preferences.edit().putToEditor(key, value).apply {
            if (commit) commit() else apply()
        }
    }

    private fun <T> SharedPreferences.Editor.putToEditor(key: String, value: T): SharedPreferences.Editor {
        when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Float -> putFloat(key, value)
            is Double -> putFloat(key, value.toFloat())
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            else -> throw IllegalArgumentException("putOnly Type of value is not supported")
        }
        return this
    }
}
