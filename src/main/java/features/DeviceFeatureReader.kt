/*
 * Reads the device's system-available features from the package manager and turns each into a name
 * and version-string pair. The context and SDK checker are fetched lazily from the shared service
 * registry on first use, and the cast throws if either is absent.
 */
package features

import android.content.Context
import android.content.pm.FeatureInfo
import android.os.Build
import app.core.SdkVersionChecker
import app.registry2.ServiceRegistry

class DeviceFeatureReader {
    private val buildInfo by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }
    private val context by lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    // A feature without a name describes the OpenGL ES version
    private fun toFeatureInfoDomain(featureInfo: FeatureInfo) = featureInfo.name?.let {
        FeatureInfoDomain(
            it,
            when {
                // FeatureInfo.version exists only from API 24 (N), so on older devices every named
                // feature is reported with version "0".
                buildInfo.isSdkAtLeast(Build.VERSION_CODES.N) -> featureInfo.version.toString()
                else -> "0"
            }
        )
    } ?: FeatureInfoDomain("openGlEsVersion", featureInfo.glEsVersion)

    /**
     * A null feature array from the package manager gives an empty list instead of null.
     */
    fun getFeatures(): List<FeatureInfoDomain> = context.packageManager.systemAvailableFeatures
        ?.map(::toFeatureInfoDomain)
        ?.toList()
        .orEmpty()

    private companion object
}
