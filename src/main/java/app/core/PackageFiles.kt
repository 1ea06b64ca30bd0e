/*
 * Reports the app's split APKs and OBB expansion files as name-and-hash records. Both methods get
 * the Context lazily from ServiceRegistry, which must hold one under Context's class name before
 * first use.
 */
package app.core

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import app.install.model.ObbInfo
import app.install.model.SplitInfo
import app.registry2.ServiceRegistry
import app.storage.file.ObbFileStorage
import app.util.hash
import java.io.File

object PackageFiles {
    /**
     * A missing or non-Context entry makes the cast throw, and lazy retries the lookup on the next
     * access.
     */
    private val appContextLazy: Lazy<Context> = lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    private val context: Context get() = appContextLazy.value

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getSplitApks(): List<SplitInfo>? {
        val appInfo = PackageInfoHelper.getPackageInfo(context).applicationInfo
        val splitPaths = appInfo?.splitPublicSourceDirs
        // Yields null rather than an empty list when no split paths exist.
        return if (appInfo == null || splitPaths == null) null else {
            splitPaths.map { File(it) }
                .map {
                    SplitInfo(
                        name = it.name,
                        hash = it.hash().toString()
                    )
                }
        }
    }

    fun getObbFiles(): List<ObbInfo> {
        // Main expansion
        val mainObb = ObbFileStorage().findExpansionFile(context, true, false)
        // Patch expansion
        val patchObb = ObbFileStorage().findExpansionFile(context, false, false)

        val obbFiles = listOf(mainObb, patchObb)

        // Keeps main before patch and drops any file that is absent or can't be hashed.
        return obbFiles
            .filter { it?.exists() == true }
            .mapNotNull { obbFile ->
                obbFile?.hash()?.let { hash ->
                    ObbInfo(
                        name = obbFile.name,
                        hash = hash.toString()
                    )
                }
            }
    }
}
