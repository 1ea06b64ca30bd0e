package app.installer.sai

import app.config.PreferenceDelegate
import app.config.SettingsSharedDataSource
import app.registry2.ServiceRegistry

/**
 * User preferences for installation behavior.
 */
class InstallerSettings {

    private val settingsSource: SettingsSharedDataSource by lazy {
        ServiceRegistry.getServices()[SettingsSharedDataSource::class.java.name] as SettingsSharedDataSource
    }

    /**
     * Stored under "sai_available". It is true until disableSaiInstaller is called.
     */
    var isSaiInstallerAvailable: Boolean by PreferenceDelegate(settingsSource, "sai_available", true)

    fun disableSaiInstaller() {
        isSaiInstallerAvailable = false
    }
}
