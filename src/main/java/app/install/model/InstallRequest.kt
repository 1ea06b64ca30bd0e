/*
 * Gathers what one install needs: token, URLs, hash, size, optional patches and splits, channel
 * type, version code, extra files and installation size.
 */
package app.install.model

import app.model.ChannelType

class InstallRequest(
    val token: String,
    val urls: List<String>?,
    val hash: String,
    val size: Long,
    val packageDiffs: List<PatchInfo>?,
    val installType: ChannelType,
    val versionCode: Long,
    val isAppBundle: Boolean,
    val appSplits: List<AppFile>?,
    val hasAdditionalFile: Boolean,
    val additionalFiles: List<AppFile>?,
    val installationSize: Long?,
)
