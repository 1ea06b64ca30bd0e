/*
 * Tests two behaviours of the update manager. The first is that only registered listeners hear an
 * update flow, even when one unregisters itself during a callback. The second is that stored
 * downloads are cleared when the installed version changes, and only then. Recorder puts every
 * callback into one ordered events list, so order across the different kinds of callback can be
 * checked.
 */
package app.update2

import app.storage.file.PatchFileStorage
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import example.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubUpdateServer
import testing.Releases
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class UpdateListenersTest {
    @get:Rule val folder = TemporaryFolder()
    private val server by lazy { StubUpdateServer(folder.root).start() }

    @After fun stop() = server.stop()

    private class Recorder : UpdateStateListener {
        val events = mutableListOf<Any>()
        override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { events += updateStatus }
        override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) { events += totalBytesToDownload to bytesDownloaded }
        override fun onUpdateErrorHappened(errorCode: Int) { events += errorCode }
        override fun onGetUpdateInfo(result: UpdateInfoResult) { events += result }
    }

    @Test
    fun registeredListenersHearTheUpdateAndUnregisteredOnesNothing() {
        Releases(folder.root).release(2)
        // The expected progress total is read from the served file: 40,450 bytes for apk(2).
        val size = File(folder.root, "test-token/2/base.apk").length()
        // Version 1 makes release 2 an update. With no release 1 on disk, no patch is offered and
        // the full base size is downloaded.
        val app = TestHost.app(server, version = 1)
        val manager = TestHost.manager(app)
        val heard = Recorder()
        val gone = Recorder()
        manager.registerListener(heard)
        manager.registerListener(gone)
        // `gone` is removed before any event, so it must stay empty.
        manager.unregisterListener(gone)
        // One that unregisters itself from its own callback leaves the others listening.
        manager.registerListener(object : UpdateStateListener by Recorder() {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) = manager.unregisterListener(this)
        })

        manager.startUpdateFlow(app, true)
        Host.runUntil { UpdateStatus.DOWNLOADED in heard.events }

        // The update info result reaches listeners before any status.
        assertTrue(heard.events.first() is UpdateInfoResult.Success)
        assertTrue(UpdateStatus.DOWNLOADING in heard.events)
        // The last progress report is the full size downloaded out of the full size.
        assertEquals(size to size, heard.events.last { it is Pair<*, *> })
        assertEquals(UpdateStatus.DOWNLOADED, heard.events.last { it is UpdateStatus })
        assertTrue(gone.events.isEmpty())
    }

    @Test
    fun aChangedInstalledVersionClearsStoredDownloadsOnce() {
        val app = TestHost.app(server, version = 1)
        // Same path as a plain ".apk" download; the parent folder is recreated on each call so the
        // writes succeed after a clear.
        fun storedApk() = File(app.getExternalFilesDir(null), "kiki/apk/.apk").apply { parentFile.mkdirs() }
        storedApk().writeText("old download")
        // Building the first manager for version 1 deletes the file written before it.
        TestHost.manager(app)
        assertFalse(storedApk().exists())

        storedApk().writeText("kept download")
        TestHost.manager(TestHost.app(server, version = 1))
        // A second manager for the same version keeps the stored download.
        assertTrue(PatchFileStorage().isFilePresent(app))

        TestHost.manager(TestHost.app(server, version = 2))
        // Moving to version 2 clears the download again.
        assertFalse(PatchFileStorage().isFilePresent(app))
    }
}
