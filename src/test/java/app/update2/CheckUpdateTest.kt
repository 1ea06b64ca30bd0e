/*
 * Robolectric tests of the update check. Each test publishes releases on a stub server, creates a
 * host app with an installed version and token, and reads the result that checkUpdateInfoStatus
 * delivers to the listener: an UpdateInfo or an UpdateInfoException. A further test maps raw
 * failures through ErrorMapper, then on to the exception kinds the listener receives.
 */
package app.update2

import api.ApiError
import api.ErrorCode
import app.update.info.toUpdateInfoException
import app.util.ErrorMapper
import dev.kiki.core.install.NetworkException
import dev.kiki.core.install.ServerException
import dev.kiki.core.install.UnknownException
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo
import dev.kiki.core.install.UpdateInfoException
import example.Host
import java.io.File
import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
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
import retrofit2.HttpException
import retrofit2.Response
import stubs.StubUpdateServer
import testing.Releases
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class CheckUpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private val releases by lazy { Releases(folder.root) }
    private val server by lazy { StubUpdateServer(folder.root).start() }

    @After fun stop() = server.stop()

    /**
     * Returns whichever callback fired, as Any, and the caller casts or type-checks it.
     */
    private fun check(app: android.app.Application): Any {
        var result: Any? = null
        TestHost.manager(app).checkUpdateInfoStatus(object : UpdateInfoListener {
            override fun onSuccess(updateInfo: UpdateInfo) { result = updateInfo }
            override fun onFailure(cause: UpdateInfoException) { result = cause }
        })
        Host.runUntil { result != null }
        return result!!
    }

    @Test
    fun checkGivesTheServersReleaseComparedWithTheInstalledVersion() {
        releases.release(1)
        releases.release(2, props = mapOf("releaseNotes" to "One|Two", "updateType" to "1", "name" to "Demo app"))
        val app = TestHost.app(server, version = 1)

        val info = check(app) as UpdateInfo

        assertEquals(2L, info.availableVersionCode)
        assertEquals("Demo app", info.name)
        assertEquals("1.2", info.availableVersionName)
        assertEquals(listOf("One", "Two"), info.releaseNotes)
        assertEquals(UpdateType.IMMEDIATE, info.updateType)
        // Version 1's APK is on the server, so the download is a patch, smaller than the APK.
        assertTrue(info.downloadSize in 1 until File(folder.root, "test-token/2/base.apk").length())
        // isUpdateAvailable reads the installed version at call time, so raising the package's
        // versionCode to 2 turns it false.
        assertTrue(info.isUpdateAvailable(app))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        assertFalse(info.isUpdateAvailable(app))
    }

    @Test
    fun failuresReachTheListenerAsTheirKind() {
        releases.release(2)
        File(folder.root, "broken/2").mkdirs() // a release without its APK: the server fails
        // An unknown token gives UnknownException, a release without its APK gives
        // ServerException, and a stopped server gives NetworkException.
        assertTrue(check(TestHost.app(server, token = "unknown")) is UnknownException)
        assertTrue(check(TestHost.app(server, token = "broken")) is ServerException)
        server.stop()
        assertTrue(check(TestHost.app(server)) is NetworkException)
    }

    @Test
    fun errorsMapByStatusAndBody() {
        fun http(code: Int, body: String = "") =
            HttpException(Response.error<Any>(code, body.toResponseBody()))
        // The body from which ErrorMapper reads a server message: properties.errorMessage.
        val body = """{"properties":{"errorMessage":"bad token","statusCode":400}}"""

        assertTrue(ErrorMapper.map(IOException("down")) is ApiError.NetworkConnection)
        assertTrue(ErrorMapper.map(http(404)) is ApiError.NotFound)
        assertTrue(ErrorMapper.map(http(403)) is ApiError.Forbidden)
        assertTrue(ErrorMapper.map(http(429)) is ApiError.RateLimitExceeded)
        // A 500 maps to a generic Http error that carries INTERNAL_SERVER_ERROR.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, (ErrorMapper.map(http(500)) as ApiError.Http).errorCode)
        // A 400 with that body maps to Server, keeping the message "bad token".
        assertEquals("bad token", (ErrorMapper.map(http(400, body)) as ApiError.Server).message)

        // Only a Server error becomes ServerException; a 500 and IO failures become
        // NetworkException, and NotFound becomes UnknownException.
        assertTrue(ErrorMapper.map(http(400, body)).toUpdateInfoException() is ServerException)
        assertTrue(ErrorMapper.map(http(500)).toUpdateInfoException() is NetworkException)
        assertTrue(ErrorMapper.map(IOException()).toUpdateInfoException() is NetworkException)
        assertTrue(ErrorMapper.map(http(404)).toUpdateInfoException() is UnknownException)
    }
}
