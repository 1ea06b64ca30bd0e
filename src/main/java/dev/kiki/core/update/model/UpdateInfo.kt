/*
 * Holds the details of an available update and compares its version code with the installed app's.
 * Serializable lets instances go through Java serialization.
 */
package dev.kiki.core.update.model

import android.content.Context
import app.core.PackageInfoHelper
import app.util.versionCodeSDKAware
import dev.kiki.core.update.UpdateType
import java.io.Serializable

class UpdateInfo(
    val availableVersionCode: Long = -1,
    val updateType: UpdateType,
    val name: String,
    val description: String,
    val releaseNotes: List<String>,
    val availableVersionName: String,
    val downloadSize: Long
) : Serializable {
    /**
     * @param context The application context
     * @return true if [availableVersionCode] > installed version code
     */
    fun isUpdateAvailable(context: Context): Boolean {
        // With the default of -1, the result is false whenever the installed code is zero or more;
        // for example, -1 > 5 is false.
        return availableVersionCode > PackageInfoHelper.getPackageInfo(context).versionCodeSDKAware
    }

    internal fun isImmediateUpdate(): Boolean = updateType == UpdateType.IMMEDIATE
}
