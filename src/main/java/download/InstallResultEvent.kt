package download

import app.installer.sai.InstallOutcome

/**
 * How an install through the system installer screen ended.
 */
data class InstallResultEvent(val outcome: InstallOutcome)
