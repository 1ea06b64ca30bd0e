package app.settings

import app.config.PreferenceDelegate
import app.config.DefaultPreferenceStore
import app.registry2.ServiceRegistry

class ApplicationVersionStore {
    /**
     * The registry entry must exist and be a DefaultPreferenceStore, or the cast throws.
     */
    private val settings by lazy {
        ServiceRegistry.getServices()[DefaultPreferenceStore::class.java.name] as DefaultPreferenceStore
    }
    /**
     * Passes 0L as the default for the stored version.
     */
    private val versionPreference = PreferenceDelegate(settings, APPLICATION_VERSION_KEY, 0L)
    var version by versionPreference

    private companion object {
        private const val APPLICATION_VERSION_KEY = "application_version"
    }
}
