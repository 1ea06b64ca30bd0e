/*
 * Keeps at most one SaiInstallationModel, built from an AppDownloaderModel, and guards each
 * create, change, clear and read with the instance's monitor so they never interleave.
 */
package app.installer.sai

import app.installer2.SaiInstallationModel
import app.model.AppDownloaderModel

/**
 * Thread-safe holder for the current active downloader.
 */
class DownloaderHolder {

    private var downloader: SaiInstallationModel? = null

    @Synchronized
    fun initDownloader(appDownloaderModel: AppDownloaderModel) {
        downloader = SaiInstallationModel(appDownloaderModel)
    }

    @Synchronized
    fun updateDownloader(changes: (SaiInstallationModel) -> Unit): Boolean {
        // Skips changes and returns false when none exists; changes runs while the lock is held.
        val current = downloader ?: return false
        changes(current)
        return true
    }

    @Synchronized
    fun clearDownloader() {
        downloader = null
    }

    @Synchronized
    fun getDownloader(): SaiInstallationModel? = downloader

    @Synchronized
    fun hasDownloader(): Boolean = downloader != null
}
