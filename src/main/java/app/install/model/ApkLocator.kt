package app.install.model

import android.content.Context
import java.io.File

/**
 * Finds the APK of the installed app, the base a patch is applied to.
 */
object ApkLocator {

    fun getBaseApkFile(context: Context): File? =
        context.applicationInfo.sourceDir?.let { File(it) }?.takeIf { it.exists() }
}
