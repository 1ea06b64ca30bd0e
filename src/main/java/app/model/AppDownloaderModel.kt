package app.model

import app.download.DownloadVerifier
import app.install.model.AppFile
import app.registry2.ServiceRegistry
import java.io.Serializable
import java.math.BigInteger

/**
 * The update to install, built from the download manifest; Serializable so it travels in Intents.
 */
class AppDownloaderModel(
    val apkHash: BigInteger,
    val calculatedSize: Long,
    installType: ChannelType,
    val mainAssets: Boolean,
    val appSplits: List<AppFile>?,
    val additionalFiles: List<AppFile>?,
    val hasAdditionalFile: Boolean,
    val installationSize: Long?,
) : Serializable {

    var installType: ChannelType = installType
        private set

    /** Split APKs, which only a package installer session can install. */
    val isSaiSupported: Boolean
        get() = mainAssets

    val isLegacyRequired: Boolean
        get() = installType == ChannelType.LEGACY

    /** The split names to install with the base APK; null for a single APK. */
    val apkFiles: List<String>?
        get() = if (mainAssets) appSplits?.map { it.name } else null

    /** True when every APK to install is on disk. */
    val isDownloadComplete: Boolean
        get() = with(ServiceRegistry.getServices()[DownloadVerifier::class.java.name] as DownloadVerifier) {
            apkFiles.let { if (it.isNullOrEmpty()) getInstalledFiles() else getSplitFiles(it) } != null
        }

    /** Split APKs and expansion files need the install service whatever else holds. */
    val isForceInstall: Boolean
        get() = isSaiSupported || isPending()

    fun isSaiEligible(): Boolean = !isLegacyRequired

    fun setChannel(channel: ChannelType) {
        installType = channel
    }

    /** True when expansion files come with the update. */
    fun isPending(): Boolean = hasAdditionalFile && !additionalFiles.isNullOrEmpty()

    fun getAppFiles(): List<AppFile>? = additionalFiles
}
