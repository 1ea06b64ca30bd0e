/*
 * Reads an installed package's version code at any SDK level and loads its icon; the icon call
 * throws when applicationInfo is null.
 */
package app.util

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable
import android.os.Build

val PackageInfo.versionCodeSDKAware: Long
  get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) this.longVersionCode else this.versionCode.toLong()
  }

fun PackageInfo.getAppIcon(context: Context): Drawable {
  return this.applicationInfo!!.loadIcon(context.packageManager)
}
