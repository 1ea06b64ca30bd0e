/*
 * Reads this app's PackageInfo from PackageManager with no flags, and derives its version code
 * from that same PackageInfo.
 */
package app.core

import android.content.Context
import android.content.pm.PackageInfo
import app.util.versionCodeSDKAware

object PackageInfoHelper {

    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun getVersionCode(context: Context): Long =
        getPackageInfo(context).versionCodeSDKAware
}
