/*
 * Property delegate that reads a key from a PreferenceStore once, caches the value, and writes
 * through to the store on every assignment.
 */
package app.config

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferenceDelegate<T>(
    private val sharedDataSource: PreferenceStore,
    private val key: String,
    private val defaultValue: T
) : ReadWriteProperty<Any?, T> {

    private var cachedValue = defaultValue
    private var loaded: Boolean = false

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // After the first read only the cache is used, so changes made directly in the store are
        // not seen here.
        if (!loaded) {
            loaded = true
            cachedValue = sharedDataSource.get(key, defaultValue)
        }
        return cachedValue
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        sharedDataSource.put(key, value)
        cachedValue = value
    }
}
