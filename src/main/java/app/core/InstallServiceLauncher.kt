package app.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.install.action.InstallActionType

/**
 * Start the [InstallService] with a given action and optional extras.
 *
 * @param context The context used to start the service.
 * @param action The action to perform in the service.
 * @param extra Optional bundle with extra data.
 * @param startAsForeground Whether to start the service in the foreground.
 */
fun start(
    context: Context,
    action: InstallActionType,
    extra: Bundle? = null,
    startAsForeground: Boolean = false
) {
    // The action is the service class name, then ".launcher.", then the action name.
    Intent(buildAction(action)) // Service Action
        .apply {
            // The explicit component and package keep the intent inside this app.
            component = ComponentName(
                context,
                "dev.kiki.core.installer.service.InstallService",
            )
            setPackage(context.packageName)

            // Provide extra data if available
            extra?.let { putExtras(it) }

            // Handle foreground or background service start
            if (startAsForeground) {
                // A foreground start obliges the service to call startForeground promptly, or the
                // system stops the app.
                ContextCompat.startForegroundService(context, this)
            } else {
                // On newer Android this can throw if the app is in the background.
                context.startService(this)
            }
        }
}

// Builds the service action string
private fun buildAction(action: InstallActionType) =
    "dev.kiki.core.installer.service.InstallService" +
        ".launcher." +
        action.actionName
