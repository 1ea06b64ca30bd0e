/*
 * Converts an InstallRequest into an AppDownloaderModel by parsing the hex hash string into a
 * BigInteger and copying the size, install-type, split and extra-file fields across unchanged.
 */
package app.update2

import app.model.AppDownloaderModel
import app.install.model.InstallRequest
import java.math.BigInteger

/**
 * Only delegates to the private converter, so a hash-parsing exception reaches the caller.
 */
fun InstallRequest.toAppDownloaderModel(): AppDownloaderModel {

    return convertToInfo()
}

private fun InstallRequest.convertToInfo(): AppDownloaderModel {

    // Parsed as base 16, so "1f" gives 31. A non-hex string throws NumberFormatException out of
    // toAppDownloaderModel.
    val hash = BigInteger(this.hash, 16)

    return AppDownloaderModel(
        apkHash = hash,
        calculatedSize = size,
        installType = installType,
        mainAssets = isAppBundle,
        appSplits = appSplits,
        additionalFiles = additionalFiles,
        hasAdditionalFile = hasAdditionalFile,
        installationSize = installationSize
    )
}
