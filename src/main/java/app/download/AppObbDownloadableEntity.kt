package app.download

import app.storage.file.ObbFileStorage

/**
 * Generated equality compares only entityVersionCode, not inherited request fields.
 */
data class AppObbDownloadableEntity(
    val entityVersionCode: Long? = null
) : DownloadRequest(
    storage = ObbFileStorage()
) {
    val isMainObb: Boolean
        get() = pathSuffix.startsWith("main", ignoreCase = true)
}
