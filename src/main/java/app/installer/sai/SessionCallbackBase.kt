/*
 * Gives every PackageInstaller.SessionCallback event an empty body; the class stays abstract, so
 * it is only used through subclasses.
 */
package app.installer.sai

import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * A [PackageInstaller.SessionCallback] that ignores every event; subclasses override the ones they need.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
abstract class SessionCallbackBase : PackageInstaller.SessionCallback() {
    override fun onCreated(sessionId: Int) {}

    override fun onBadgingChanged(sessionId: Int) {}

    override fun onActiveChanged(sessionId: Int, active: Boolean) {}

    override fun onProgressChanged(sessionId: Int, progress: Float) {}

    /**
     * A subclass that needs a session's result must override this, since here it does nothing.
     */
    override fun onFinished(sessionId: Int, success: Boolean) {}
}
