/*
 * Exercises the download stage of the update flow end to end under Robolectric, against a
 * StubUpdateServer serving release folders that each test writes through Releases. Most tests
 * prepare the host app with TestHost, start a flow through `update` and wait for a final status.
 * They then check three things: what Recorder heard, the bytes placed under the external kiki/apk
 * folder or obbDir, and which paths the server log shows were fetched. One test builds a
 * DownloadPlan directly to check part order and patch choice. Another calls the registered
 * FileDownloader directly to check how a failed expansion-file move behaves.
 */
package app.update2

import android.app.Application
import app.install.model.AppFile
import app.install.model.InstallRequest
import app.install.model.PatchInfo
import app.model.ChannelType
import app.registry2.ServiceRegistry
import app.storage.file.AppFileStorage
import app.storage.file.ObbFileStorage
import app.storage.file.PatchFileStorage
import dev.kiki.core.UpdateManager
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.UpdateStatus.CANCELED
import dev.kiki.core.install.UpdateStatus.DOWNLOADED
import dev.kiki.core.install.UpdateStatus.DOWNLOADING
import dev.kiki.core.install.UpdateStatus.FAILED
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import download.DownloadPlan
import download3.FileDownloader
import example.Host
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubUpdateServer
import testing.Releases
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class DownloadJobTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy because TemporaryFolder only creates its root when the rule runs around the test;
     * calling newFolder while the instance is being built would throw.
     */
    private val releases by lazy { Releases(folder.newFolder("releases")) }
    /**
     * Started on first access, and bound to a free port because the stub's port defaults to 0;
     * TestHost.app reads the resulting baseUrl.
     */
    private val server by lazy { StubUpdateServer(releases.root).start() }

    /**
     * Reading the lazy property here would start a server just to stop it, if a test had never
     * touched it.
     */
    @After fun stop() = server.stop()

    /**
     * Collects every callback in arrival order. onStatus runs after the status is appended, so a
     * hook that counts statuses includes the one being delivered.
     */
    private class Recorder : UpdateStateListener {
        val statuses = mutableListOf<UpdateStatus>()
        val progress = mutableListOf<Pair<Long, Long>>()
        val errors = mutableListOf<Int>()
        var onStatus: (UpdateStatus) -> Unit = {}
        override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { statuses += updateStatus; onStatus(updateStatus) }
        override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) { progress += totalBytesToDownload to bytesDownloaded }
        override fun onUpdateErrorHappened(errorCode: Int) { errors += errorCode }
        // Update info results are ignored here, so statuses only hold the flow's own states.
        override fun onGetUpdateInfo(result: UpdateInfoResult) {}
    }

    /** Runs the update without UI (by default startUpdateFlow(context, true)) until it ends. */
    private fun update(app: Application, recorder: Recorder = Recorder(), start: UpdateManager.() -> Unit = { startUpdateFlow(app, true) }): Recorder {
        // The listener is registered before start() so that the first CHECKING or DOWNLOADING is
        // not missed.
        TestHost.manager(app).apply { registerListener(recorder); start() }
        // The test fails if runUntil gives false, that is, if none of the three ending statuses
        // arrives while it waits.
        assertTrue(Host.runUntil { recorder.statuses.any { it in setOf(DOWNLOADED, FAILED, CANCELED) } })
        return recorder
    }

    /**
     * For a bundle, the suffix is "-Base.apk" or "-<split>.apk"; a plain APK is stored as ".apk".
     */
    private fun placed(app: Application, name: String) = File(app.getExternalFilesDir(null), "kiki/apk/$name")
    /**
     * Only GETs for release 2 under the test token are counted, so HEAD probes and patch downloads
     * don't affect the count.
     */
    private fun fetched(path: String) = server.requests.count { it == "GET files/${Releases.TOKEN}/2/$path" }

    @Test
    fun updateWithoutUiDownloadsVerifiesAndPlacesEveryPart() {
        // The split differs from the base: 30,000 pattern bytes plus "version 20" repeated 50
        // times, 30,500 bytes in all.
        val split = Releases.apk(20, 30_000)
        val obb = ByteArray(50_000) { (it % 7).toByte() }
        // A split makes the release a bundle. The stub lists it as "-config.en", which is why it
        // is placed as "-config.en.apk".
        releases.release(2, splits = mapOf("config.en" to split), obbs = mapOf("main.2.dev.kiki.core.obb" to obb))
        // The app reports version 1, and no release 1 folder exists, so the server offers no patch
        // and every part is a full download.
        val app = TestHost.app(server)

        val run = update(app)

        assertEquals(DOWNLOADED, run.statuses.last())
        assertTrue(run.statuses.dropLast(1).all { it == DOWNLOADING || it == UpdateStatus.CHECKING })
        // 40,450 (base: 40,000 plus 450 bytes of version text) + 30,500 + 50,000 = 120,950 bytes.
        val total = Releases.apk(2).size + split.size + obb.size.toLong()
        // Every progress report carries the same total, so the total covers all parts from the
        // start rather than growing part by part.
        assertTrue(run.progress.all { it.first == total })
        assertEquals(total to total, run.progress.last())
        assertArrayEquals(Releases.apk(2), placed(app, "-Base.apk").readBytes())
        assertArrayEquals(split, placed(app, "-config.en.apk").readBytes())
        // Expansion files keep their own names and go straight into obbDir, not into the kiki/apk
        // folder.
        assertArrayEquals(obb, File(app.obbDir, "main.2.dev.kiki.core.obb").readBytes())
    }

    @Test
    fun planTakesTheDiffForTheInstalledVersionOnlyAndOnlyOnce() {
        // Installed version 3 matches the second of the two diffs offered below.
        val app = TestHost.app(server, version = 3)
        fun file(name: String) = AppFile(10, "ab", name, listOf("u/$name"))
        fun diff(from: Long) = PatchInfo(listOf("d/$from"), 4, BigInteger.ONE, from, "cd")
        // Arguments in order: token, base urls, hex hash "ef", size 100, diffs from 2 and 3,
        // channel, version 4, bundle flag, splits (only for a bundle), obb flag, obb list.
        fun request(bundle: Boolean, obbs: Boolean) = InstallRequest(
            "t", listOf("u/base"), "ef", 100, listOf(diff(2), diff(3)), ChannelType.fromValue(0), 4,
            bundle, if (bundle) listOf(file("-config.en")) else null, obbs, listOf(file("main.obb")), null,
        )

        val bundle = DownloadPlan.create(app, request(bundle = true, obbs = true)).downloadableParts
        // Expansion files come first, then splits, then the base. In the bundle case the base uses
        // AppFileStorage even though a matching diff exists.
        assertEquals(listOf(ObbFileStorage::class, AppFileStorage::class, AppFileStorage::class), bundle.map { it.storageBehaviour::class })
        assertEquals(listOf("main.obb", "-config.en", "-Base"), bundle.map { it.storageBehaviour.pathSuffix })
        // With obbs = false, the listed obb is dropped; with no bundle, the base alone remains.
        val plain = DownloadPlan.create(app, request(bundle = false, obbs = false))
        val base = plain.downloadableParts.single()
        assertTrue(base.storageBehaviour is PatchFileStorage)
        // The part picks the diff whose source version equals the installed 3, not the one for 2,
        // and the plan's total is the patch's 4 bytes rather than 100.
        assertEquals(listOf("d/3", BigInteger.ONE, 4L), listOf(base.getUrl(), base.getExpectedHash(), plain.getTotalSize()))

        // A failed patch download is not retried as a patch: the part turns to the full file.
        base.retryCounter.incrementAndCheck()
        // One retry switches the same part to the full file: the url, the hash parsed from hex
        // "ef" and the plan total (now 100) all change, so the total is read from the part each
        // time.
        assertEquals(listOf("u/base", BigInteger("ef", 16), 100L), listOf(base.getUrl(), base.getExpectedHash(), plain.getTotalSize()))
    }

    @Test
    fun patchForTheInstalledApkIsAppliedAndABadResultFallsBackToTheFullDownload() {
        // Release 1 has to exist so the server has an old base.apk to diff from.
        releases.release(1)
        releases.release(2)
        // The installed version is 1 in both rounds, so a patch is offered twice. Only the first
        // round's installed bytes are the ones the patch was built from; apk(7) bytes give a bad
        // patched result.
        for ((installed, patched) in listOf(Releases.apk(1) to true, Releases.apk(7) to false)) {
            val apk = folder.newFile().apply { writeBytes(installed) }
            val app = TestHost.app(server, installedApk = apk)
            // File normalises the trailing slash, so this deletes the whole kiki folder. That way
            // the first round's placed APK can't satisfy the second round.
            placed(app, "").parentFile!!.deleteRecursively()
            server.requests.clear()
            var info: UpdateInfo? = null
            // The info is fetched first so that the overload of startUpdateFlow taking an
            // UpdateInfo is the one tested.
            TestHost.manager(app).checkUpdateInfoStatus(object : UpdateInfoListener {
                override fun onSuccess(updateInfo: UpdateInfo) { info = updateInfo }
                override fun onFailure(cause: UpdateInfoException) = throw AssertionError(cause)
            })
            Host.runUntil { info != null }

            val run = update(app) { startUpdateFlow(app, info!!, true) }

            assertEquals(DOWNLOADED, run.statuses.last())
            assertTrue(server.requests.any { it.startsWith("GET patches/") })
            // A patch counts as applied exactly when base.apk was never fetched in full.
            assertEquals(patched, fetched("base.apk") == 0)
            // With no splits the release is not a bundle, so the result sits under the plain
            // ".apk" name either way.
            assertArrayEquals(Releases.apk(2), placed(app, ".apk").readBytes())
        }
    }

    @Test
    fun patchIsAppliedToTheBaseApkOfAReleaseWithAnExpansionFile() {
        val obb = ByteArray(50_000) { (it % 7).toByte() }
        releases.release(1)
        // Expansion files alone don't make a bundle, so the base still goes through the patch path
        // while the obb is downloaded in full.
        releases.release(2, obbs = mapOf("main.2.dev.kiki.core.obb" to obb))
        val app = TestHost.app(server, installedApk = folder.newFile().apply { writeBytes(Releases.apk(1)) })

        assertEquals(DOWNLOADED, update(app).statuses.last())
        assertEquals(0, fetched("base.apk"))
        assertArrayEquals(Releases.apk(2), placed(app, ".apk").readBytes())
        assertArrayEquals(obb, File(app.obbDir, "main.2.dev.kiki.core.obb").readBytes())
    }

    @Test
    fun verifiedDownloadIsNotFetchedAgainButAChangedOneIs() {
        val obbs = listOf("main.2.dev.kiki.core.obb", "patch.2.dev.kiki.core.obb")
        // Each expansion file's content is just its own name's bytes.
        releases.release(2, obbs = obbs.associateWith { it.toByteArray() })
        val app = TestHost.app(server)
        // The first run downloads and places everything; its base.apk fetch count becomes the
        // baseline.
        update(app)
        val before = fetched("base.apk")
        // Expansion files downloaded but not yet moved in place are each checked in its own temp file.
        obbs.forEach { File(app.obbDir, it).renameTo(ObbFileStorage().apply { pathSuffix = it }.getInternalTempFile(app)) }

        // The placed base and the temp expansion files already match their hashes, so this run
        // fetches base.apk no more times.
        assertEquals(DOWNLOADED, update(app).statuses.last())
        assertEquals(before, fetched("base.apk"))

        // The bytes of another version no longer match the expected hash, so the next run must
        // download the base again.
        placed(app, ".apk").writeBytes(Releases.apk(5))
        assertEquals(DOWNLOADED, update(app).statuses.last())
        assertTrue(fetched("base.apk") > before)
        assertArrayEquals(Releases.apk(2), placed(app, ".apk").readBytes())
    }

    @Test
    fun fileNotMatchingItsHashIsDeletedAndRetriedThenTheDownloadFails() {
        releases.release(2)
        // The stub adds one to the middle byte of every response for this path, so each attempt
        // fails its hash check.
        server.corruptedPaths += "files/${Releases.TOKEN}/2/base.apk"
        val app = TestHost.app(server)

        val run = update(app)

        assertEquals(FAILED, run.statuses.last())
        // Error 10 is the one the free-space test expects. This failure comes from the hash check
        // instead.
        assertFalse(10 in run.errors)
        // OkDownload asks HEAD once per attempt: the first try and RetryCounter's three retries.
        assertEquals(4, server.requests.count { it == "HEAD files/${Releases.TOKEN}/2/base.apk" })
        // Both the internal temp file and the placed file are removed after the last failed
        // attempt.
        assertFalse(File(app.filesDir, "kiki/apk/_temp.apk").exists() || placed(app, ".apk").exists())
    }

    @Test
    fun tooLittleFreeSpaceFailsWithoutDownloading() {
        // 2 MiB to download and the 5 MiB the code keeps free do not fit in 6 MiB.
        releases.release(2, base = ByteArray(2 shl 20))
        val app = TestHost.app(server, freeBytes = 6L shl 20)

        val run = update(app)

        // Only the final status is compared, so any CHECKING before it is allowed.
        assertEquals(listOf(FAILED), run.statuses.takeLast(1))
        // Exactly one error is reported, and no GET follows, so the space check runs before any
        // download starts.
        assertEquals(listOf(10), run.errors)
        assertEquals(0, fetched("base.apk"))
    }

    @Test
    fun cancelUpdateFlowStopsTheDownloadAndLaterChecksAndUpdatesStillRun() {
        // 24 MiB keeps the download running long enough for the cancel to land partway through.
        val big = ByteArray(24 shl 20) { (it % 13).toByte() }
        releases.release(2, base = big)
        val app = TestHost.app(server)
        val manager = TestHost.manager(app)
        val recorder = Recorder()
        // The second DOWNLOADING is OkDownload's task starting (the first is the preparation).
        recorder.onStatus = { if (it == DOWNLOADING && recorder.statuses.count { s -> s == DOWNLOADING } == 2) manager.cancelUpdateFlow() }

        val run = update(app, recorder)
        // The condition never holds, so this waits the full 2_000 and lets any late callbacks
        // arrive before the asserts.
        Host.runUntil(2_000) { false }

        assertEquals(CANCELED, run.statuses.last())
        assertFalse(DOWNLOADED in run.statuses || placed(app, ".apk").exists())

        // A check started after the cancel must still succeed, which shows the manager was not
        // left stuck.
        var info: UpdateInfo? = null
        manager.checkUpdateInfoStatus(object : UpdateInfoListener {
            override fun onSuccess(updateInfo: UpdateInfo) { info = updateInfo }
            override fun onFailure(cause: UpdateInfoException) = throw AssertionError(cause)
        })
        assertTrue(Host.runUntil { info != null })
        // The hook is cleared so the second flow is not cancelled too. The same recorder stays
        // registered, so its statuses gain the new run.
        recorder.onStatus = {}
        manager.startUpdateFlow(app, true)
        assertTrue(Host.runUntil { DOWNLOADED in run.statuses })
        assertArrayEquals(big, placed(app, ".apk").readBytes())
    }

    @Test
    fun expansionFileThatCannotBeMovedInPlaceFailsTheMoveAndIsKept() {
        val app = TestHost.app(server)
        // The manager is only built so that the registry holds the FileDownloader read next.
        TestHost.manager(app)
        val downloader = ServiceRegistry.getServices()[FileDownloader::class.java.name] as FileDownloader
        // Each call downloads one expansion file with the unusable url "u" and reports success as
        // a Boolean.
        fun move() = runBlocking { downloader.downloadFiles(listOf(AppFile(10, "ab", "main.2.dev.kiki.core.obb", listOf("u")))) }

        // With no temp file and nothing to fetch, the first attempt fails.
        assertFalse(move())
        // A file where the expansion folder belongs makes the copy fail, as a full disk would.
        val temp = ObbFileStorage().apply { pathSuffix = "main.2.dev.kiki.core.obb" }.getInternalTempFile(app).apply { writeBytes(ByteArray(10)) }
        // A plain file now sits where the obb folder belongs, so the folder can't be created for
        // the copy.
        app.obbDir.apply { deleteRecursively(); writeBytes(ByteArray(0)) }
        assertFalse(move())
        // The failed move leaves the downloaded temp file as it was, so a later run can still use
        // it.
        assertArrayEquals(ByteArray(10), temp.readBytes())
    }
}
