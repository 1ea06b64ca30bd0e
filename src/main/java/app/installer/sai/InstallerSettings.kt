/*
 * Exposes whether the SAI installer is available as a flag kept in the shared preference store
 * under sai_available, starting from true until disableSaiInstaller writes false.
 */
package app.installer.sai

import app.config.PreferenceDelegate
import app.config.DefaultPreferenceStore
import app.registry2.ServiceRegistry

/**
 * User preferences for installation behavior.
 */
class InstallerSettings {

    private val settingsSource: DefaultPreferenceStore by lazy {
        ServiceRegistry.getServices()[DefaultPreferenceStore::class.java.name] as DefaultPreferenceStore
    }

    var isSaiInstallerAvailable: Boolean by PreferenceDelegate(settingsSource, "sai_available", true)

    fun disableSaiInstaller() {
        isSaiInstallerAvailable = false
    }
}
