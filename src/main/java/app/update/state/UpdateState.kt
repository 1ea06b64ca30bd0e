package app.update.state

enum class UpdateState {
    NONE,                      // No update state
    DISMISS_IMMEDIATE_UPDATE,  // Immediate update dismissed
    PREPARING,                 // Preparing an update
    DOWNLOADING,               // Downloading an update
    DOWNLOAD_FAILED,           // Download failed
    CHECKING,                  // Checking an update
    DOWNLOAD_COMPLETED,        // Download completed
    FAILED_STORAGE,        // Failed due to a storage error
    INSTALLING,                // Installing an update
    CANCELED,                  // Update canceled
    INSTALL_FAILED,            // Installation failed
    INSTALLED,             // Update installed
    UP_TO_DATE;               // App is up-to-date

    /**
     * Only these three states count as failures; CANCELED and DISMISS_IMMEDIATE_UPDATE do not.
     */
    fun isFailed(): Boolean {
        return this == DOWNLOAD_FAILED || this == FAILED_STORAGE || this == INSTALL_FAILED;
    }

    val isUpToDate: Boolean
        get() =  this == UP_TO_DATE;

}
