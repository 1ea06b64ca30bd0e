package app.update2

import android.app.Application
import app.util.hash
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import example.Host
import java.io.File
import org.junit.After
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
    private val releases by lazy { Releases(folder.newFolder("releases")) }
    private val server by lazy { StubUpdateServer(releases.root).start() }

    @After fun stop() = server.stop()

    @Test
    fun debugObb() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        releases.release(2, splits = mapOf("config.en" to Releases.apk(20)), obbs = mapOf("main.2.dev.kiki.core.obb" to ByteArray(5000) { it.toByte() }))
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        val app = TestHost.app(server)
        println("obbDir=${app.obbDir} ext=${app.getExternalFilesDir(null)}")
        val manager = TestHost.manager(app)
        val statuses = mutableListOf<UpdateStatus>()
        manager.registerListener(object : UpdateStateListener {
            override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { statuses += updateStatus }
            override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) { println("progress $bytesDownloaded/$totalBytesToDownload") }
            override fun onUpdateErrorHappened(errorCode: Int) { println("error $errorCode") }
            override fun onGetUpdateInfo(result: UpdateInfoResult) {}
        })
        manager.startUpdateFlow(app, true)
        Host.runUntil { UpdateStatus.DOWNLOADED in statuses || UpdateStatus.FAILED in statuses }
        println("statuses $statuses obbDir=${app.obbDir} ext=${app.getExternalFilesDir(null)}")
        listOf(app.filesDir, app.getExternalFilesDir(null)!!, app.obbDir.parentFile!!).forEach { d -> d.walkTopDown().filter { it.isFile }.forEach { println("  ${it.path} ${it.length()} ${it.hash()?.toString(16)}") } }
        println(server.requests)
    }
}
