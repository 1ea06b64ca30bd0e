/*
 * Lists the shared libraries visible to the app and turns each into a LibraryInfoDomain with a
 * name, type and version string. Platform libraries come from PackageManager, read differently
 * below and above Oreo, and native libraries come from NativeLibraryScanner. Context, SDK checker
 * and scanner are resolved lazily from ServiceRegistry. getAllLibraries is the entry point and
 * puts platform entries before native ones.
 */
package features

import android.content.Context
import android.content.pm.SharedLibraryInfo
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import app.core.SdkVersionChecker
import app.registry2.ServiceRegistry

@WorkerThread
class SharedLibraryInfoProvider {

    /**
     * Each dependency is fetched and cast on first use only; later reads reuse the same instance.
     */
    private val contextLazy = lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }
    private val buildInfoLazy = lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }
    private val nativeLibraryFinderLazy = lazy {
        ServiceRegistry.getServices()[NativeLibraryScanner::class.java.name] as NativeLibraryScanner
    }

    private val context: Context
        get() = contextLazy.value
    private val buildInfo: SdkVersionChecker
        get() = buildInfoLazy.value
    private val nativeLibraryFinder: NativeLibraryScanner
        get() = nativeLibraryFinderLazy.value

    private fun listSharedLibraries(): List<LibraryInfoDomain> {
        // From Oreo on, getSharedLibraries(0) returns typed and versioned entries; older releases
        // expose only names.
        return if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.O)) {
            context.packageManager.getSharedLibraries(0)
                .map { sharedLibraryInfo ->
                    toLibraryInfo(sharedLibraryInfo)
                }
        } else {
            // systemSharedLibraryNames may be null, which gives an empty list; each name gets
            // version "-1" and an unknown type.
            context.packageManager.systemSharedLibraryNames?.map { libraryName ->
                newLibraryInfo(libraryName, "-1", LibraryType.TYPE_UNKNOWN)
            } ?: listOf()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun toLibraryInfo(sharedLibraryInfo: SharedLibraryInfo): LibraryInfoDomain {
        // Pie and later give the long version; Oreo has only the int version, so a version of 28
        // becomes "28" either way.
        val versionCode = if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.P)) {
            sharedLibraryInfo.longVersion
        } else {
            @Suppress("DEPRECATION")
            sharedLibraryInfo.version
        }

        val type = toLibraryType(sharedLibraryInfo)

        return newLibraryInfo(sharedLibraryInfo.name, versionCode.toString(), type)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun toLibraryType(sharedLibraryInfo: SharedLibraryInfo): LibraryType {
        // Any type outside these three maps to TYPE_UNKNOWN.
        return when (sharedLibraryInfo.type) {
            SharedLibraryInfo.TYPE_BUILTIN -> LibraryType.BUILT_IN
            SharedLibraryInfo.TYPE_DYNAMIC -> LibraryType.DYNAMIC
            SharedLibraryInfo.TYPE_STATIC -> LibraryType.STATIC
            else -> LibraryType.TYPE_UNKNOWN
        }
    }


    private fun newLibraryInfo(
        name: String,
        version: String,
        type: LibraryType
    ) = LibraryInfoDomain(name, type, version)

    suspend fun getAllLibraries(): List<LibraryInfoDomain> {
        // The lists are concatenated in order with no merging, so a name found by both sources
        // appears twice.
        return listSharedLibraries() + getNdkLibraries()
    }

    internal suspend fun getNdkLibraries(): List<LibraryInfoDomain> {
        // The scanner returns bare names, so each entry is NDK type with version "-1".
        return nativeLibraryFinder.loadNativeLibraries().map { libraryName ->
            newLibraryInfo(
                name = libraryName,
                version = "-1",
                type = LibraryType.NDK
            )
        }
    }
}
