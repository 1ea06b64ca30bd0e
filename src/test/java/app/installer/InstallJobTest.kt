/*
 * Robolectric tests that drive an update from the update screen to its installation. Each test
 * opens UpdateActivity over installed version 1, with release 2 on a stub server, and presses the
 * update action. It then creates the InstallService that the end of the download asks for and
 * answers the committed HostSession with a verdict, as the system would. Status changes and error
 * codes from the registered UpdateStateListener accumulate in heard, so assertions read its tail.
 * The cases cover success, failures, user confirmation, the legacy installer screen and an
 * interrupted expansion-file move.
 */
package app.installer

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.storage.file.ObbFileStorage
import app.update.UpdateViewModel
import app.update.ViewItem
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.UpdateStatus.CANCELED
import dev.kiki.core.install.UpdateStatus.DOWNLOADED
import dev.kiki.core.install.UpdateStatus.FAILED
import dev.kiki.core.install.UpdateStatus.INSTALLED
import dev.kiki.core.install.UpdateStatus.INSTALLING
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.installer.legacy.LegacyInstallActivity
import dev.kiki.core.installer.service.InstallService
import dev.kiki.core.ui.UpdateActivity
import example.Host
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import stubs.StubUpdateServer
import testing.Releases
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSession::class])
class InstallJobTest {
    @get:Rule val folder = TemporaryFolder()
    private val releases by lazy { Releases(folder.root) }
    /**
     * Serves the releases that releases writes under the same temporary folder.
     */
    private val server by lazy { StubUpdateServer(folder.root).start() }
    /**
     * Holds UpdateStatus values and Int error codes in arrival order, so a test can assert a tail
     * such as listOf(INSTALLING, FAILED, 1).
     */
    private val heard = mutableListOf<Any>()
    private lateinit var app: Application
    private lateinit var screen: UpdateActivity
    private lateinit var updateViewModel: UpdateViewModel

    @After fun stop() = server.stop()

    /** Opens the update screen over installed version 1 with release 2 on the server. */
    private fun openScreen(props: Map<String, String> = emptyMap(), obbs: Map<String, ByteArray> = emptyMap()) {
        releases.release(2, props = props, obbs = obbs)
        app = TestHost.app(server, 1)
        TestHost.manager(app).registerListener(object : UpdateStateListener {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { heard += updateStatus }
            override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) {}
            override fun onUpdateErrorHappened(errorCode: Int) { heard += errorCode }
            override fun onGetUpdateInfo(result: UpdateInfoResult) {}
        })
        screen = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        updateViewModel = ViewModelProvider(screen)[UpdateViewModel::class.java]
        // Blocks until the list ends in a DataItem, so the update action runs against loaded
        // release info.
        Host.runUntil { updateViewModel.items.value?.lastOrNull() is ViewItem.DataItem }
    }

    /** The update button's action; the download's end starts the install service, created here as Android would. */
    private fun update(beforeInstall: () -> Unit = {}): InstallService {
        updateViewModel.startImmediateDownload()
        // Peeking leaves the started service queued, so nextStartedService below still returns it.
        assertTrue(Host.runUntil { shadowOf(app).peekNextStartedService() != null })
        // Runs after the download and before the service exists, the point where a test can change
        // files the install will read.
        beforeInstall()
        // The service is created from the exact Intent the app started and receives start id 1.
        return Robolectric.buildService(InstallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    }

    /** The session the library committed last. */
    private fun committed(): Pair<Int, HostSession> {
        val installer = app.packageManager.packageInstaller
        var found: Pair<Int, HostSession>? = null
        // Polls for up to 10 s; a session counts only once commit has stored its status receiver,
        // and the last such session wins.
        Host.runUntil(10_000) {
            // Shadow.extract reaches the HostSession behind each real session, so its written
            // bytes and receiver can be read.
            found = installer.mySessions.map { it.sessionId to Shadow.extract<HostSession>(installer.openSession(it.sessionId)) }
                .lastOrNull { it.second.statusReceiver != null }
            found != null
        }
        return checkNotNull(found) { "no session committed" }
    }

    /** The installer's verdict, sent to the session's status receiver as the system sends it. */
    private fun verdict(status: Int, extras: Intent.(Int) -> Unit = {}) {
        val (id, session) = committed()
        // Sends EXTRA_STATUS and EXTRA_SESSION_ID as the platform does; extras also receives the
        // session id, so a test can attach session-specific data such as a confirmation intent.
        session.statusReceiver!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, id).apply { extras(id) }, null, null)
    }

    /** The system screen that answers [action] on this host. */
    private fun systemScreen(action: String, type: String? = null) =
        ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart").also {
            // Makes intents with this action resolve on Robolectric's package manager; without the
            // activity and filter they would not resolve.
            shadowOf(app.packageManager).addActivityIfNotPresent(it)
            shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                // With a type given, the filter matches only content-scheme data of that MIME
                // type.
                type?.let { addDataScheme("content"); addDataType(it) }
            })
        }

    private fun nextScreen(): Intent {
        // Waits up to 5 s because the screen may be started only after background work finishes.
        Host.runUntil(5000) { shadowOf(screen).peekNextStartedActivityForResult() != null }
        return checkNotNull(shadowOf(screen).nextStartedActivityForResult) { "no screen opened" }.intent
    }

    /**
     * The served base APK bytes, compared with what reaches the session or the content URI.
     */
    private fun apk() = releases.root.resolve("${Releases.TOKEN}/2/base.apk").readBytes()

    @Test
    fun updateFromTheScreenInstallsTheDownloadedApkThroughASession() {
        openScreen()
        val service = update()
        assertArrayEquals(apk(), committed().second.written.toByteArray())
        verdict(PackageInstaller.STATUS_SUCCESS)
        assertTrue(Host.runUntil(5000) { INSTALLED in heard })
        // takeLast(3) pins the order of the final three events, not that each occurred only once.
        assertEquals(listOf(DOWNLOADED, INSTALLING, INSTALLED), heard.takeLast(3))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aScreenOpenedAgainStartsOneInstallPerDownload() {
        openScreen()
        // A second screen is opened and destroyed before the download; the assertion below checks
        // that it leaves no second install service start behind.
        Robolectric.buildActivity(UpdateActivity::class.java).setup().pause().stop().destroy()
        update()
        assertFalse(Host.runUntil(1000) { shadowOf(app).peekNextStartedService() != null })
    }

    @Test
    fun aFailedSessionReportsFailedWithItsCodeAndAGenericFailureFallsBackToTheLegacyInstaller() {
        openScreen()
        update()
        // An incompatible failure reports FAILED followed by error code 1, with no fallback
        // screen.
        verdict(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
        assertTrue(Host.runUntil(5000) { FAILED in heard })
        assertEquals(listOf(INSTALLING, FAILED, 1), heard.takeLast(3))

        // A second update on the same screen; a plain STATUS_FAILURE opens LegacyInstallActivity
        // instead.
        update()
        verdict(PackageInstaller.STATUS_FAILURE)
        assertEquals(LegacyInstallActivity::class.java.name, nextScreen().component?.className)
    }

    @Test
    fun aNeededConfirmationOpensTheSystemScreenWhereDismissalCancelsAndConfirmationInstalls() {
        openScreen()
        systemScreen(PackageInstaller.ACTION_CONFIRM_INSTALL)
        val confirmation = {
            update()
            verdict(PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The pending verdict carries the confirmation intent that the library must open,
                // tagged with the same session id.
                putExtra(Intent.EXTRA_INTENT, Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, it))
            }
            nextScreen().also { assertTrue(it.getBooleanExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false)) }
        }
        // Dismissing the confirmation with RESULT_CANCELED must end in CANCELED.
        shadowOf(screen).receiveResult(confirmation(), Activity.RESULT_CANCELED, null)
        assertTrue(Host.runUntil(8000) { CANCELED in heard })

        val confirmed = confirmation()
        val sessionId = confirmed.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Session progress is set to 0.9 before RESULT_OK is returned; the success verdict after
        // it must report INSTALLED.
        shadowOf(app.packageManager.packageInstaller).setSessionProgress(sessionId, 0.9f)
        shadowOf(screen).receiveResult(confirmed, Activity.RESULT_OK, null)
        verdict(PackageInstaller.STATUS_SUCCESS)
        assertTrue(Host.runUntil(8000) { INSTALLED in heard })
    }

    @Test
    fun aReleaseForTheLegacyInstallerOpensTheSystemInstallerScreenWithTheApk() {
        // installType 1 routes the release to the legacy installer: no session is created and a
        // screen opens instead.
        openScreen(props = mapOf("installType" to "1"))
        update()
        val legacy = nextScreen()
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())

        val installer = systemScreen(Intent.ACTION_INSTALL_PACKAGE, "application/vnd.android.package-archive")
        val authority = "dev.kiki.core.kiki.core.provider"
        // The FileProvider is created for that authority so that the content URI the activity
        // passes on can be opened below.
        Robolectric.buildContentProvider(FileProvider::class.java).create(app.packageManager.resolveContentProvider(authority, 0)!!)
        val activity = Robolectric.buildActivity(LegacyInstallActivity::class.java, legacy).setup().get()
        val system = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(authority, system.data!!.authority)
        assertArrayEquals(apk(), app.contentResolver.openInputStream(system.data!!)!!.readBytes())
        // RESULT_OK from the system screen still ends in CANCELED here, and the activity finishes.
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing && Host.runUntil(3000) { CANCELED in heard })

        // With no system screen to answer, the activity finishes at once and reports FAILED with
        // code 1.
        shadowOf(app.packageManager).removeActivity(installer)
        assertTrue(Robolectric.buildActivity(LegacyInstallActivity::class.java, legacy).setup().get().isFinishing)
        assertTrue(Host.runUntil(3000) { FAILED in heard })
        assertEquals(listOf(FAILED, 1), heard.takeLast(2))
    }

    @Test
    fun pendingExpansionFilesAreMovedBeforeTheSession() {
        // 5000 bytes counting through 0..255 repeatedly, so a truncated or shifted copy fails the
        // comparison.
        val obb = ByteArray(5000) { it.toByte() }
        openScreen(obbs = mapOf("main.2.dev.kiki.core.obb" to obb))
        val storage = ObbFileStorage().apply { pathSuffix = "main.2.dev.kiki.core.obb" }
        // The download's end moved it in place; put it back as a move cut short would leave it.
        update { assertTrue(storage.getExternalFile(app)!!.renameTo(storage.getExternalTempFile(app))) }
        // The session receives the APK only after the temporary expansion file has been moved to
        // its final name, leaving no temporary file.
        assertArrayEquals(apk(), committed().second.written.toByteArray())
        assertArrayEquals(obb, storage.getExternalFile(app)!!.readBytes())
        assertFalse(storage.getExternalTempFile(app).exists())
    }
}
