/*
 * Checks that UpdateManagerFactory.create returns an UpdateManagerImpl, gives the same instance on
 * later calls and puts the Context and an UpdateService into ServiceRegistry under their class
 * names.
 */
package dev.kiki.core

import android.content.Context
import app.registry2.ServiceRegistry
import app.update2.UpdateManagerImpl
import app.update2.UpdateService
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubUpdateServer
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class UpdateManagerFactoryTest {
    @get:Rule val folder = TemporaryFolder()
    private val server by lazy { StubUpdateServer(folder.root).start() }

    @After fun stop() = server.stop()

    @Test
    fun createSetsUpTheRegistryAndReturnsOneManager() {
        // TestHost.app clears the factory's cached manager, so the next create builds a new one.
        val app = TestHost.app(server)
        val manager = UpdateManagerFactory.create(app)

        assertTrue(manager is UpdateManagerImpl)
        // The second call returns the cached instance instead of building another.
        assertSame(manager, UpdateManagerFactory.create(app))
        assertSame(app, ServiceRegistry.getServices()[Context::class.java.name])
        assertTrue(ServiceRegistry.getServices()[UpdateService::class.java.name] is UpdateService)
    }
}
