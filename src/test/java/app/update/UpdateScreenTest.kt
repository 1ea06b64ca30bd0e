/*
 * Robolectric tests of UpdateActivity's screen. open() creates a host app at a given installed
 * version, has the manager start the update flow, builds the activity from the intent the manager
 * started and waits for the release list to load. An observer on the view model's state records
 * one "STATE: text" entry in seen after the action view's own posts, so tests check the sequence a
 * user would see. Tests then press buttons, scroll or push states and progress, and check rows,
 * texts, colours and started intents. runUntil steps the paused main looper in 10 ms slices while
 * background work runs in real time.
 */
package app.update

import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.install.InstallStateEmitter
import app.installer.HostSession
import app.registry2.ServiceRegistry
import app.update.state.UpdateState
import app.update2.DownloadManager
import dev.kiki.core.R
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.installer.service.InstallService
import dev.kiki.core.ui.UpdateActivity
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import download.Stopped
import download2.DownloadProgress
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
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

/** The update screen, opened through the manager against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSession::class])
class UpdateScreenTest {
    @get:Rule val folder = TemporaryFolder()
    private val releases by lazy { Releases(folder.root) }
    /** Bound at once, answering from [serve] on. */
    private val server by lazy { StubUpdateServer(folder.root) }
    /**
     * open() may call serve() twice, and this flag starts the server only once.
     */
    private var serving = false
    private lateinit var screen: UpdateActivity
    private lateinit var vm: UpdateViewModel
    /** What the action view shows at each state the view model hands it. */
    private val seen = mutableListOf<String>()

    @After fun stop() = server.stop()

    private fun serve() {
        if (!serving) server.start()
        serving = true
    }

    /**
     * A failing wait prints seen, the recorded state history.
     */
    private fun await(ms: Long = 20_000, done: () -> Boolean) = runUntil(ms, done).let { assertTrue("$seen", it) }

    private fun view(id: Int): View = screen.findViewById(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shown(id: Int) = view(id).isShown
    private fun click(id: Int) = assertTrue(view(id).performClick())
    private val bar get() = view(R.id.progressbar) as ProgressBar
    /**
     * Gives the primary button's label if it is shown, otherwise the status text plus the
     * percentage when the bar is determinate, for example "400 B / 1000 B 40%", and otherwise an
     * empty string.
     */
    private fun action() = when {
        shown(R.id.primary_button) -> text(R.id.primary_button)
        shown(R.id.progress_parent) -> text(R.id.download_state_textView) + if (bar.isIndeterminate) "" else " ${bar.progress}%"
        else -> ""
    }

    /**
     * Each round advances the main looper by 10 ms and sleeps 10 ms, so both posted main-thread
     * work and background threads progress; after the deadline it checks done() once more.
     */
    private fun runUntil(ms: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return done()
    }

    /**
     * freeBytes defaults to 4 GiB (1 shl 32); withInfo fetches UpdateInfo first and passes it to
     * startUpdateFlow, otherwise the screen loads the info itself.
     */
    private fun open(installed: Long, freeBytes: Long = 1L shl 32, withInfo: Boolean = false) {
        val app = TestHost.app(server, installed, freeBytes = freeBytes)
        val manager = TestHost.manager(app)
        if (withInfo) {
            serve()
            var info: UpdateInfo? = null
            manager.checkUpdateInfoStatus(object : UpdateInfoListener {
                override fun onSuccess(updateInfo: UpdateInfo) { info = updateInfo }
                override fun onFailure(cause: UpdateInfoException) = throw AssertionError("$cause")
            })
            await { info != null }
            manager.startUpdateFlow(app, info!!)
        } else {
            manager.startUpdateFlow(app)
        }
        // Built from the intent the manager started, so the activity gets that intent's extras.
        screen = Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        vm = ViewModelProvider(screen)[UpdateViewModel::class.java]
        // Read after the action view's own posts have run.
        vm.state.observeForever { h -> Handler(Looper.getMainLooper()).post { seen += "${h.state}: ${action()}" } }
        // As on a device, the list settles on its first item before the server answers.
        runUntil(300) { false }
        // The server starts only after the pause, so the loading item comes first.
        serve()
        await { vm.items.value?.last() !is ViewItem.LoadingItem }
        // Runs the pending posts, so seen records the loaded state before the test continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Texts of the visible row views in this fixed order, with empty ones dropped.
     */
    private fun row() = listOf(R.id.name, R.id.version, R.id.downloadSize, R.id.description, R.id.releaseNoteTextView)
        .filter(::shown).map(::text).filter { it.isNotEmpty() }

    /** The action view's texts, in this order among those [seen]. */
    private fun assertSeenInOrder(vararg expected: String) {
        // Matches expected as a subsequence: other entries may sit in between, but order must
        // hold. For example, texts [A, X, B] match (A, B) but not (B, A).
        var i = 0
        seen.forEach { if (i < expected.size && it.substringAfter(": ") == expected[i]) i++ }
        assertEquals("$seen", expected.size, i)
    }

    @Test
    fun opensShowsTheAppAndItsButtonRunsTheUpdateThroughEachState() {
        releases.release(2, props = mapOf("releaseNotes" to "Faster|Fixes"))
        open(installed = 1)

        // The release notes "Faster|Fixes" are shown split onto separate lines, joined by a comma
        // and a newline.
        assertEquals(listOf("Demo", "Version 1.2", "Download size: 39.5 KB", "An app", "Faster,\nFixes"), row())
        val version = (view(R.id.version) as TextView).text as Spanned
        // The version text must carry exactly one StyleSpan, and it must be bold.
        assertEquals(Typeface.BOLD, version.getSpans(0, version.length, StyleSpan::class.java).single().style)
        assertTrue(shown(R.id.releaseNoteButton) && shown(R.id.closeButton))
        assertEquals("Update", action())

        click(R.id.primary_button)
        await { seen.any { it.startsWith("INSTALLING") } }
        assertSeenInOrder("Preparing…", "Checking…", "Installing…")

        // The host's part: Android starts the install service, the installer accepts the session.
        Robolectric.buildService(InstallService::class.java, shadowOf(screen.application).nextStartedService).create().startCommand(0, 1)
        val installer = screen.packageManager.packageInstaller
        var committed: Pair<Int, HostSession>? = null
        // The committed session is found the same way as in InstallJobTest: the last one whose
        // commit stored a receiver.
        await { committed = installer.mySessions.map { it.sessionId to Shadow.extract<HostSession>(installer.openSession(it.sessionId)) }
            .lastOrNull { it.second.statusReceiver != null }; committed != null }
        val (id, session) = committed!!
        session.statusReceiver!!.sendIntent(screen, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, id), null, null)
        // INSTALLED leaves the action area empty, and the screen stays open.
        await { seen.last() == "INSTALLED: " }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun failedLoadShowsTheErrorRowWhoseRetryLoadsAgain() {
        // The folder exists but holds no release, so the load fails with "unknown app token".
        folder.root.mkdirs()
        open(installed = 1)
        assertEquals("unknown app token", text(R.id.errorTextView))
        assertFalse(shown(R.id.updateButton))

        releases.release(2)
        click(R.id.errorRetryButton)
        // Right after the retry, the list holds an empty item followed by a loading item; the
        // loading item becomes the data item when the answer arrives.
        val adapter = (view(R.id.recyclerView) as RecyclerView).adapter!!
        assertEquals(listOf(ItemViewType.EMPTY_VIEW_TYPE, ItemViewType.LOADING_VIEW_TYPE).map { it.viewType },
            (0 until adapter.itemCount).map(adapter::getItemViewType))
        await { adapter.getItemViewType(1) == ItemViewType.DATA_VIEW_TYPE.viewType }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Demo", "Version 1.2", "Download size: 39.5 KB", "An app"), row())
        assertEquals("Update", action())

        // The list, given its items twice, still tells the view model of a scroll once.
        var closes = 0
        // Each installEvents emission counts as one close request.
        vm.installEvents.observeForever { closes++ }
        val earlier = closes
        (view(R.id.recyclerView) as RecyclerView).smoothScrollBy(0, 20)
        runUntil(1_000) { false }
        // The list was filled twice, by the failed load and by the retry, yet one scroll gives
        // exactly one event.
        assertEquals(earlier + 1, closes)
    }

    @Test
    fun shortStorageOffersToFreeItUpThroughTheSystemScreenThenUpdateAgain() {
        releases.release(2)
        // 4096 free bytes is too little for the download, which leads to FAILED_STORAGE.
        open(installed = 1, freeBytes = 4096)
        click(R.id.primary_button)
        await { seen.lastOrNull() == "FAILED_STORAGE: Free up storage space" }

        click(R.id.primary_button)
        val intent = shadowOf(screen.application).nextStartedActivity
        assertEquals(StorageManager.ACTION_MANAGE_STORAGE, intent.action)
        // The storage screen is asked to free 60 MiB, which is 62,914,560 bytes, on the default
        // volume.
        assertEquals(60L * 1024 * 1024, intent.getLongExtra(StorageManager.EXTRA_REQUESTED_BYTES, 0))
        assertEquals(StorageManager.UUID_DEFAULT, intent.getSerializableExtra(StorageManager.EXTRA_UUID))
        // Coming back from the storage screen resets the action to Update.
        await { seen.lastOrNull() == "NONE: Update" }
    }

    @Test
    fun upToDateShowsItsRowAndItsButtonClosesTheScreen() {
        releases.release(2)
        open(installed = 2)
        assertEquals(listOf("Demo", "Up to date", "Demo is up to date (2)"), row())
        assertFalse(shown(R.id.releaseNoteButton))
        // Only one state is recorded: UP_TO_DATE, with its label.
        assertEquals(listOf("UP_TO_DATE: No update available"), seen)

        click(R.id.primary_button)
        await(2_000) { screen.isFinishing }
    }

    @Test
    fun smallButtonCancelsADownloadAndRetriesAFailedOne() {
        // An 8,000,000-byte base APK.
        releases.release(2, base = ByteArray(8_000_000) { (it % 251).toByte() })
        // With this path in corruptedPaths, the second attempt must end in DOWNLOAD_FAILED.
        server.corruptedPaths += "files/${Releases.TOKEN}/2/base.apk"
        open(installed = 1)
        var cancelled = false
        // Clicks the small action button the first time PREPARING appears, cancelling that
        // download; the flag stops later PREPARING states from clicking again.
        vm.state.observeForever { if (it.state == UpdateState.PREPARING && !cancelled) cancelled = view(R.id.download_action_button).performClick() }
        click(R.id.primary_button)
        await { seen.lastOrNull() == "CANCELED: Update" }
        // After a further half second the last entry is still CANCELED, so no late state follows
        // the cancel.
        runUntil(500) { false }
        assertEquals("CANCELED: Update", seen.last())

        click(R.id.primary_button)
        await(60_000) { seen.lastOrNull()?.startsWith("DOWNLOAD_FAILED") == true }
        // The failed download shows a red bar, red status text and the refresh icon.
        assertEquals(Color.RED, bar.progressTintList!!.defaultColor)
        assertEquals(Color.RED, (view(R.id.download_state_textView) as TextView).currentTextColor)
        assertEquals(R.drawable.kiki_ic_round_refresh_24, shadowOf((view(R.id.download_action_button) as ImageView).drawable).createdFromResId)

        // Clearing corruptedPaths and seen lets the retry be checked from its first state: it
        // starts again at PREPARING and reaches CHECKING.
        server.corruptedPaths.clear()
        seen.clear()
        click(R.id.download_action_button)
        await(60_000) { seen.any { it.startsWith("CHECKING") } }
        assertEquals("PREPARING: Preparing…", seen.first())
    }

    @Test
    fun aStateAndAProgressArrivingTogetherBothReachTheActionView() {
        releases.release(2)
        open(installed = 1)
        val emitter = ServiceRegistry.getServices()[InstallStateEmitter::class.java.name] as InstallStateEmitter
        @Suppress("UNCHECKED_CAST")
        val progress = (ServiceRegistry.getServices()[DownloadManager::class.java.name] as DownloadManager).state as MutableSharedFlow<DownloadProgress>
        // Both wait on the main thread, which runs neither collector until the sleep ends.
        val emits = listOf(thread { runBlocking { emitter.emitState(Stopped) } }, thread { runBlocking { progress.emit(DownloadProgress(1000, 40, 400)) } })
        Thread.sleep(500)
        await { emits.none { it.isAlive } }
        shadowOf(Looper.getMainLooper()).idle()
        // One entry shows both the state's label and the 40% progress, so neither value replaced
        // the other.
        assertEquals("DOWNLOADING: 400 B / 1000 B 40%", seen.last())
    }

    @Test
    fun scrollAndTheEmptyItemCloseOnlyAFlexibleUpdate() {
        releases.release(2)
        open(installed = 1)
        var closes = 0
        vm.installEvents.observeForever { closes++ }
        val threshold = screen.resources.getDimension(R.dimen.kiki_update_threshold_view).toInt()
        // A fling that stops short of the threshold, past 70% of it, snaps the app's row to it.
        vm.onScrollStateChanged(RecyclerView.SCROLL_STATE_SETTLING)
        // 80% of the threshold is past the 70% mark. With a threshold of 200 px, a fling of 160 px
        // sets the offset to heightPixels minus 200.
        vm.onScrolled(threshold * 8 / 10)
        assertEquals(Resources.getSystem().displayMetrics.heightPixels - threshold, vm.scrollOffset.value)
        vm.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
        // A fling that snaps closes nothing.
        assertEquals(0, closes)
        // A negative drag of half the threshold and a click on the first child each close once,
        // giving 2.
        drag(-threshold / 2)
        (view(R.id.recyclerView) as RecyclerView).getChildAt(0).performClick()
        assertEquals(2, closes)
        await(2_000) { screen.isFinishing }

        // updateType 1 makes release 3 an immediate update: the close button is invisible, and
        // neither the click nor the drag finishes the screen.
        releases.release(3, props = mapOf("updateType" to "1"))
        open(installed = 1, withInfo = true)
        assertEquals(View.INVISIBLE, view(R.id.closeButton).visibility)
        (view(R.id.recyclerView) as RecyclerView).getChildAt(0).performClick()
        drag(-threshold / 2)
        assertFalse(runUntil(1_000) { screen.isFinishing })
    }

    private fun drag(dy: Int) {
        // Dragging, then scrolling, then idle, the same sequence of states a finger drag gives a
        // RecyclerView scroll listener.
        vm.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING)
        vm.onScrolled(dy)
        vm.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
    }
}
