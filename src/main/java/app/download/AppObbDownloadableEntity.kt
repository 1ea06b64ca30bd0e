/*
 * Download request stored through ObbFileStorage. isMainObb is true when the path suffix begins
 * with main, ignoring case.
 */
package app.download

import app.storage.file.ObbFileStorage

data class AppObbDownloadableEntity(
    val entityVersionCode: Long? = null
) : DownloadRequest(
    storageBehaviour = ObbFileStorage()
) {
    val isMainObb: Boolean
        get() = getPathSuffix().startsWith("main", ignoreCase = true)
}
