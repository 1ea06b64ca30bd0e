package example

import android.content.pm.SharedLibraryInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The host's package manager: Robolectric's, which has no answer for getSharedLibraries; a device
 * without extra shared libraries answers with an empty list.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
    @Implementation(minSdk = 26)
    protected fun getSharedLibraries(flags: Int): List<SharedLibraryInfo> = emptyList()
}
