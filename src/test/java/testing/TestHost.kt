package testing

import android.app.Application
import dev.kiki.core.UpdateManager
import dev.kiki.core.UpdateManagerFactory
import example.Host
import java.io.File
import org.robolectric.RuntimeEnvironment
import stubs.StubUpdateServer

/** Release folders for the stub server, written by a test. */
class Releases(val root: File) {
    fun release(
        version: Long,
        token: String = TOKEN,
        base: ByteArray = apk(version),
        splits: Map<String, ByteArray> = emptyMap(),
        obbs: Map<String, ByteArray> = emptyMap(),
        props: Map<String, String> = emptyMap(),
    ): File {
        val dir = File(File(root, token), version.toString()).apply { mkdirs() }
        File(dir, "base.apk").writeBytes(base)
        splits.forEach { (name, bytes) -> File(dir, "split_$name.apk").writeBytes(bytes) }
        obbs.forEach { (name, bytes) -> File(dir, "obb/$name").apply { parentFile.mkdirs() }.writeBytes(bytes) }
        val all = mapOf("versionName" to "1.$version", "name" to "Demo", "description" to "An app") + props
        File(dir, "release.properties").writeText(all.entries.joinToString("\n") { "${it.key}=${it.value}" })
        return dir
    }

    companion object {
        const val TOKEN = "test-token"

        /** Stand-in APK bytes: mostly shared between versions, so a patch is small. */
        fun apk(version: Long, size: Int = 40_000) =
            ByteArray(size) { (it * 31 % 251).toByte() } + "version $version".repeat(50).toByteArray()
    }
}

/** Sets up the host app for one test: meta-data, installed version, a fresh manager. */
object TestHost {
    fun app(server: StubUpdateServer, version: Long = 1, token: String = Releases.TOKEN, installedApk: File? = null, freeBytes: Long = 1L shl 32): Application {
        val app = RuntimeEnvironment.getApplication()
        Host.install(app, token, server.baseUrl, version, installedApk, freeBytes)
        // The factory keeps one manager per process; each test is a new process here.
        UpdateManagerFactory::class.java.getDeclaredField("cachedUpdateManager").apply { isAccessible = true }.set(UpdateManagerFactory, null)
        return app
    }

    fun manager(app: Application): UpdateManager = UpdateManagerFactory.create(app)
}
