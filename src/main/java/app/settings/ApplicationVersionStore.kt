package app.settings

import app.config.PreferenceDelegate
import app.config.SettingsSharedDataSource
import app.registry2.ServiceRegistry

class ApplicationVersionStore {
    /**
     * The registry entry must exist and be a SettingsSharedDataSource, or the cast throws.
     */
    private val settings by lazy {
        ServiceRegistry.getServices()[SettingsSharedDataSource::class.java.name] as SettingsSharedDataSource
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
