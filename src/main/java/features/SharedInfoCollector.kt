/*
 * Combines the installed shared libraries and device features into one SystemInfo. Both providers
 * come from ServiceRegistry on first use rather than at construction, and libraries are read
 * before features.
 */
package features

import androidx.annotation.WorkerThread
import app.registry2.ServiceRegistry

class SharedInfoCollector {

    /**
     * The lookup and cast run once, on first access, so a missing or mistyped registry entry fails
     * inside getSystemInfo.
     */
    private val featureProviderLazy = lazy {
        ServiceRegistry.getServices()[DeviceFeatureReader::class.java.name] as DeviceFeatureReader
    }
    private val libraryProviderLazy = lazy {
        ServiceRegistry.getServices()[SharedLibraryInfoProvider::class.java.name] as SharedLibraryInfoProvider
    }

    private val featureProvider: DeviceFeatureReader
        get() = featureProviderLazy.value
    private val libraryProvider: SharedLibraryInfoProvider
        get() = libraryProviderLazy.value

    @WorkerThread
    suspend fun getSystemInfo(): SystemInfo {
        return SystemInfo(
            libraryInfo = libraryProvider.getAllLibraries(),
            featureInfo = featureProvider.getFeatures()
        )
    }
}
