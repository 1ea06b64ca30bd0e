package app.installer

import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The system's installer session as the host gives it: it keeps the bytes written to it and, on
 * commit, waits for the run to give the verdict through [statusReceiver] (Robolectric's session
 * drops the bytes, lacks staging progress and answers every commit at once).
 */
@Implements(PackageInstaller.Session::class)
class HostSession : ShadowPackageInstaller.ShadowSession() {
    val written = ByteArrayOutputStream()
    var statusReceiver: IntentSender? = null

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    protected fun setStagingProgress(progress: Float) {}

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        this.statusReceiver = statusReceiver
    }
}
