/*
 * Compares the device's running API level against a minimum, inclusively.
 */
package app.core

import android.os.Build

class SdkVersionChecker {
    fun isSdkAtLeast(versionCode: Int): Boolean {
        return Build.VERSION.SDK_INT >= versionCode
    }
}
