/*
 * Builds a fake host app under Robolectric and drives the update library through it, printing
 * every answer. Host.install sets up the package info, the meta-data, the free storage and
 * OkDownload's provider, and it must run before UpdateManagerFactory.create. The test then
 * registers a listener, checks the update info and, when an update is available, runs
 * startUpdateFlow with true until a final status arrives. Last, it opens the update screen and
 * clicks its primary button. The callbacks only set the local variables finalStatus, info and
 * checked, and Host.runUntil polls them while it idles the main looper.
 */
package example

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.liulishuo.okdownload.OkDownloadProvider
import app.util.hash
import dev.kiki.core.UpdateManager
import dev.kiki.core.R
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.ui.UpdateActivity
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import stubs.StubUpdateServer

/**
 * The host's part that Android itself or the app's manifest would give: the meta-data, the
 * installed version (and APK), free storage, and OkDownload's provider, created as at app start.
 */
object Host {
    /**
     * Edits the app's own package info in place, so the library's later lookups see this version
     * and meta-data. The default freeBytes of 1L shl 32 is 4 GiB, which is 1,048,576 blocks of
     * 4096 bytes.
     */
    fun install(
        app: Application,
        appToken: String,
        serverUrl: String,
        versionCode: Long,
        installedApk: File? = null,
        freeBytes: Long = 1L shl 32,
    ) {
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Both the deprecated int field and longVersionCode are set, so either read gives the same
        // number.
        @Suppress("DEPRECATION")
        packageInfo.versionCode = versionCode.toInt()
        packageInfo.longVersionCode = versionCode
        packageInfo.applicationInfo!!.metaData = Bundle().apply {
            putString("dev.kiki.core.APP_TOKEN", appToken)
            putString("dev.kiki.core.SERVER_URL", serverUrl)
        }
        // Only when an APK is given: it is copied to the app's sourceDir, or to
        // files/installed/base.apk when sourceDir is null. Both applicationInfo objects are then
        // pointed at the copy, which is the path ApkLocator.getBaseApkFile checks for existence.
        installedApk?.let { apk ->
            val target = File(app.applicationInfo.sourceDir ?: File(app.filesDir, "installed/base.apk").path)
            target.parentFile?.mkdirs()
            apk.copyTo(target, overwrite = true)
            packageInfo.applicationInfo!!.sourceDir = target.path
            app.applicationInfo.sourceDir = target.path
        }
        val blocks = (freeBytes / 4096).toInt()
        // Both the files dir and its parent report the same total, free and available blocks to
        // StatFs queries.
        listOf(app.filesDir, app.filesDir.parentFile!!).forEach { ShadowStatFs.registerStats(it, blocks, blocks, blocks) }
        // Empty shared storage, so the app has an obb folder (Context.getObbDir) as on a device.
        ShadowEnvironment.addExternalDir("sdcard").deleteRecursively()
        // Created the way it would be at app start, before the manager that downloads through it
        // exists.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
    }

    /** Runs the main looper until [done] or [timeoutMs] passes, as the app's main thread would. */
    fun runUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        // Each pass checks the condition, runs the main looper's pending tasks, then sleeps 20 ms
        // so background threads can post more. The idle after the loop flushes what they queued
        // during the last sleep. The result is false only on timeout, and a condition of { false }
        // turns the call into a fixed wait.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
        return done()
    }
}

/**
 * An example host app: creates the manager and uses it, printing what comes back. Run it with the
 * README's command (mvn ... -Dtest=ExampleHostApp -Dreleases=... -DinstalledVersion=...).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {

    @Test
    fun run() {
        val releases = File(System.getProperty("releases") ?: "example/releases")
        val appToken = System.getProperty("appToken") ?: "demo-token"
        val installedVersion = (System.getProperty("installedVersion") ?: "1").toLong()
        val installedApk = System.getProperty("installedApk")?.let { File(it) }
        val givenServerUrl = System.getProperty("serverUrl")
        // The stub server is started only when no serverUrl is given, so server!! cannot fail on
        // the next line.
        val server = if (givenServerUrl == null) StubUpdateServer(releases).start() else null
        val serverUrl = givenServerUrl ?: server!!.baseUrl
        // Comma-separated paths; they reach the stub server only, since with a given serverUrl
        // server is null.
        System.getProperty("corruptedPaths")?.let { paths -> server?.corruptedPaths?.addAll(paths.split(',')) }

        if (System.getProperty("verbose") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        Host.install(app, appToken, serverUrl, installedVersion, installedApk)
        println("host: token=$appToken installedVersion=$installedVersion server=$serverUrl")

        val manager: UpdateManager = UpdateManagerFactory.create(app)
        // Set only for statuses in FINAL, so the wait after startUpdateFlow ends on the first of
        // them.
        var finalStatus: UpdateStatus? = null
        manager.registerListener(object : UpdateStateListener {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) {
                println("listener: status $updateStatus")
                if (updateStatus in FINAL) finalStatus = updateStatus
            }

            override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) =
                println("listener: progress $bytesDownloaded / $totalBytesToDownload")

            override fun onUpdateErrorHappened(errorCode: Int) = println("listener: error code $errorCode")

            override fun onGetUpdateInfo(result: UpdateInfoResult) = println("listener: update info $result")
        })
        // A fixed 3 s wait, so work started by create and registerListener can finish before
        // shareLink is read.
        Host.runUntil(3_000) { false }
        println("shareLink: ${manager.shareLink}")

        var info: UpdateInfo? = null
        // Both callbacks set this, so the wait below ends on success or failure, while info is set
        // only on success.
        var checked = false
        manager.checkUpdateInfoStatus(object : UpdateInfoListener {
            override fun onSuccess(updateInfo: UpdateInfo) {
                info = updateInfo
                checked = true
                println(
                    "check: ${updateInfo.name} ${updateInfo.availableVersionName} (${updateInfo.availableVersionCode}), " +
                        "type ${updateInfo.updateType}, size ${updateInfo.downloadSize}, " +
                        "update available: ${updateInfo.isUpdateAvailable(app)}\n" +
                        "  description: ${updateInfo.description}\n  release notes: ${updateInfo.releaseNotes}"
                )
            }

            override fun onFailure(cause: UpdateInfoException) {
                checked = true
                println("check failed: ${cause.javaClass.simpleName}")
            }
        })
        Host.runUntil { checked }

        // When info is null, after a failure or a timeout, neither branch runs.
        if (info?.isUpdateAvailable(app) == false) println("up to date: installed version $installedVersion")
        if (info?.isUpdateAvailable(app) == true) {
            println("startUpdateFlow(context, true)")
            manager.startUpdateFlow(app, true)
            Host.runUntil(120_000) { finalStatus != null }
            println("final status: $finalStatus")
            // listOfNotNull drops the external files dir when it is null. Files under shared_prefs
            // are skipped, and a file that cannot be read prints its sha1 as null.
            listOfNotNull(app.filesDir, app.getExternalFilesDir(null), app.obbDir).forEach { dir ->
                dir.walkTopDown().filter { it.isFile && !it.path.contains("shared_prefs") }.forEach {
                    println("  file: ${it.path} (${it.length()} bytes, sha1 ${it.hash()?.toString(16)})")
                }
            }
        }

        println("startUpdateFlow(context)")
        manager.startUpdateFlow(app)
        Host.runUntil(2_000) { false }
        // nextStartedActivity takes the intent Robolectric recorded for startUpdateFlow, and that
        // intent then builds the screen.
        val opened = shadowOf(app).nextStartedActivity
        println("screen opened: ${opened?.component?.className}")
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, opened).setup().get()
        // Gives a view's text only while it is visible, so hidden rows and the missing button read
        // as null.
        val shown = { id: Int -> screen.findViewById<TextView>(id)?.takeIf { it.isShown }?.text?.toString() }
        // Waits until either the app's name or the error text is on screen.
        Host.runUntil(10_000) { shown(R.id.name) != null || shown(R.id.errorTextView) != null }
        println("screen row: " + listOf(R.id.name, R.id.version, R.id.downloadSize, R.id.description, R.id.releaseNoteTextView, R.id.errorTextView).mapNotNull(shown).filter { it.isNotEmpty() }.map { it.replace('\n', ' ') })
        println("screen action: ${shown(R.id.primary_button) ?: shown(R.id.download_state_textView) ?: "hidden"}")
        // The click happens only when the button reads as the update action. The two text
        // listeners print every later label change while the download runs.
        if (shown(R.id.primary_button) == screen.getString(R.string.kiki_update_action)) {
            listOf(R.id.primary_button, R.id.download_state_textView).forEach { id ->
                screen.findViewById<TextView>(id)!!.doAfterTextChanged { println("screen action: $it") }
            }
            screen.findViewById<TextView>(R.id.primary_button)!!.performClick()
            // peekNextStartedService leaves the recorded start in place, so the next line can
            // still take it.
            Host.runUntil(60_000) { shadowOf(app).peekNextStartedService() != null }
            println("install service started: ${shadowOf(app).nextStartedService?.component?.className}")
        }
        println("screen finishing: ${screen.isFinishing}")
        server?.stop()
    }

    private companion object {
        /**
         * The statuses after which the example stops waiting on startUpdateFlow.
         */
        val FINAL = setOf(UpdateStatus.DOWNLOADED, UpdateStatus.FAILED, UpdateStatus.CANCELED, UpdateStatus.UP_TO_DATE, UpdateStatus.INSTALLED)
    }
}
