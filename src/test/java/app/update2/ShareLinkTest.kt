/*
 * Tests how the manager gets its share link from the server's config endpoint through the
 * ShareLinkSyncer held in ServiceRegistry. Requests are counted from the server log. Throttling is
 * driven by the "config_latest_time" value in DefaultPreferenceStore. A fetch that fails leaves
 * the default link, logs under KikiCore and sets no time, so the next refresh asks again.
 */
package app.update2

import app.config.DefaultPreferenceStore
import app.registry2.ServiceRegistry
import example.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.StubUpdateServer
import testing.Releases
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class ShareLinkTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * The server reads token folders straight from the temporary root, so Releases(folder.root)
     * writes where it serves.
     */
    private val server by lazy { StubUpdateServer(folder.root).start() }

    @After fun stop() = server.stop()

    private fun configCalls() = server.requests.count { it.startsWith("GET config/") }
    private fun syncer() = ServiceRegistry.getServices()[ShareLinkSyncer::class.java.name] as ShareLinkSyncer

    @Test
    fun shareLinkComesFromTheServerAndIsRefreshedAtMostEverySevenHours() {
        // The release creates the test-token folder; the server answers config requests only for
        // an existing token folder, and the next line needs it to exist.
        Releases(folder.root).release(1)
        File(folder.root, "test-token/config.properties").writeText("shareLink=https://share.test/demo")
        val manager = TestHost.manager(TestHost.app(server))

        // Creating the manager starts the first sync on its own; this waits for its result.
        Host.runUntil { manager.shareLink == "https://share.test/demo" }
        assertEquals("https://share.test/demo", manager.shareLink)
        assertEquals(1, configCalls())

        runBlocking { syncer().refreshShareLink() }
        // A refresh right after a successful sync makes no request.
        assertEquals(1, configCalls())

        val store = ServiceRegistry.getServices()[DefaultPreferenceStore::class.java.name] as DefaultPreferenceStore
        // Backdating the last sync by exactly 7 hours (25,200,000 ms) is enough for the next
        // refresh to fetch again.
        store.put("config_latest_time", System.currentTimeMillis() - 7 * 60 * 60 * 1000L)
        runBlocking { syncer().refreshShareLink() }
        assertEquals(2, configCalls())
    }

    @Test
    fun aFailedFetchKeepsTheDefaultLinkIsReportedAndIsRetried() {
        val manager = TestHost.manager(TestHost.app(server, token = "unknown"))
        Host.runUntil { configCalls() == 1 }
        // The first request has been sent; the extra wait lets the failure handling finish before
        // asserting.
        Host.runUntil(500) { false }

        assertEquals("https://api.example/download/link/unknown", manager.shareLink)
        assertTrue(ShadowLog.getLogsForTag("KikiCore").isNotEmpty())
        runBlocking { syncer().refreshShareLink() }
        assertEquals(2, configCalls())
    }
}
