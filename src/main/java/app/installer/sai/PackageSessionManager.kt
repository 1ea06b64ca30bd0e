package app.installer.sai

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import app.registry2.ServiceRegistry

/**
 * Manages package installation sessions.
 * Handles session cleanup and package name resolution.
 */
class PackageSessionManager {

    /**
     * Resolved on first use; the cast throws if the registry holds no Context under this key.
     */
    private val context: Context by lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    /**
     * Abandons all active package installation sessions for this app.
     * 
     * @return true if cleanup succeeded
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun abandonAllSessions(): Boolean {
        // Any exception gives false, and sessions abandoned before the failure stay abandoned.
        return runCatching {
            val packageInstaller = context.packageManager.packageInstaller
            packageInstaller.mySessions
                .filter { it.appPackageName == context.packageName }
                .forEach { packageInstaller.abandonSession(it.sessionId) }
        }.isSuccess
    }

    /**
     * Retrieves package name from a specific installation session.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getSessionPackageName(sessionId: Int): String? {
        // An unknown id or a failed lookup both give null.
        return runCatching {
            context.packageManager
                .packageInstaller
                .getSessionInfo(sessionId)
        }.getOrNull()?.appPackageName
    }

    /**
     * Resolves the package name, attempting session info if needed.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun resolvePackageName(packageName: String?, sessionId: Int): String? {
        // A blank name counts as missing, so the session's package name is used instead.
        return if (packageName.isNullOrBlank()) {
            getSessionPackageName(sessionId)
        } else {
            packageName
        }
    }

    /**
     * Checks whether this app owns a session with the given id.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun hasSession(sessionId: Int): Boolean {
        // Unlike the other methods, exceptions here reach the caller.
        return context.packageManager
            .packageInstaller
            .mySessions
            .any { it.sessionId == sessionId }
    }
}
