/*
 * Converts update-check responses, manifests and API errors into the domain types for update info,
 * install requests, patch info, SDK config and failures. Manifest conversion nests the patch and
 * file mappers and keeps null lists null. Error conversion sorts API failures into three exception
 * kinds.
 */
package app.update.info

import api.ApiError
import app.model.ChannelType
import app.install.model.AppFile
import app.install.model.InstallRequest
import app.install.model.PatchInfo
import app.install.model.SdkConfig
import app.update.response.Response
import app.update.response.UpdateCheckResponse
import dev.kiki.core.install.NetworkException
import dev.kiki.core.install.ServerException
import dev.kiki.core.install.UnknownException
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo
import java.math.BigInteger
import manifest.ManifestFile
import manifest.PackageDiff
import manifest.UpdateManifest

fun UpdateCheckResponse.toUpdateInfo(): UpdateInfo {
    return UpdateInfo(
        availableVersionCode = this.versionCode,
        updateType = UpdateType.values().run {
            val cType = this@toUpdateInfo.updateType
            // Picks the UpdateType constant at the numeric index. Any out-of-range value, such as
            // 7 or -1, falls back to the first constant instead of throwing.
            if (cType in 0..this.lastIndex) this[cType] else UpdateType.values()[0]
        },
        name = this.name,
        description = this.description,
        releaseNotes = this.releaseNotes,
        availableVersionName = this.versionName,
        downloadSize = this.downloadApkSize
    )
}

fun UpdateManifest.toDownloadInfo() = InstallRequest(
    token = token,
    urls = urls,
    hash = hash,
    size = size,
    packageDiffs = packageDiffs?.map {
        it.toDiffDownloadInfo()
    },
    installType = ChannelType.fromValue(installType),
    versionCode = this.versionCode,
    isAppBundle = this.isAppBundle,
    appSplits = appSplits?.map { it.toAppFile() },
    hasAdditionalFile = hasAdditionalFiles,
    additionalFiles = additionalFiles?.map { it.toAppFile() },
    installationSize = installationSize,
)

fun PackageDiff.toDiffDownloadInfo() = PatchInfo(
    url = urls,
    size = size,
    hash = BigInteger(hash, 16),
    upgradeVersionCode = upgradeVersionCode,
    oldVersionHash = oldVersionHash,
)

private fun ManifestFile.toAppFile() = AppFile(
    size = size,
    hash = hash,
    name = name,
    cdnUrls = urls,
)

/**
 * Server errors become ServerException, HTTP and connection errors become NetworkException, and
 * every other ApiError becomes UnknownException.
 */
fun ApiError.toUpdateInfoException(): UpdateInfoException = when (this) {
    is ApiError.Server -> ServerException(this)
    is ApiError.Http, is ApiError.NetworkConnection -> NetworkException(this)
    else -> UnknownException(this)
}

fun Response.toSdkConfig(): SdkConfig {
    return SdkConfig(
        shareLink = this.shareLink
    )
}
