/*
 * Concrete preference store backed by the SharedPreferences file named Store.
 */
package app.config

class DefaultPreferenceStore : PreferenceStore() {
    override val preferencesName: String = "Store"
}
