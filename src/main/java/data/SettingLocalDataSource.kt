package data

import app.config.DefaultPreferenceStore
import app.registry2.ServiceRegistry
import java.util.UUID

/** Library settings kept on the device. */
class SettingLocalDataSource {

    private val settings by lazy {
        ServiceRegistry.getServices()[DefaultPreferenceStore::class.java.name] as DefaultPreferenceStore
    }

    /** The id generated on first use and kept for every later call. */
    fun getClientId(): String = settings.get(KEY_CLIENT_ID, "").ifEmpty {
        UUID.randomUUID().toString().also { settings.put(KEY_CLIENT_ID, it, commit = true) }
    }

    private companion object {
        private const val KEY_CLIENT_ID = "client_id"
    }
}
