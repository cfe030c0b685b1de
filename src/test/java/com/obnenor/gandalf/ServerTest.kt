/*
 * Checks the network path against a GandalfServer started through startServer: authorization,
 * loading campaigns, saving the loaded context, and reloading on update or on setting changes.
 * Each test points gandalf.url at a fresh server, which stopServer shuts down after the test.
 * loaded tells a server answer from the bundled config by the year subscription product, which
 * only the server's answer has.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.network.Environment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GandalfServer

@RunWith(RobolectricTestRunner::class)
class ServerTest {

    private val serverJson = """{"campaigns": [{"name": "banner_server", "type": "banner", "event": "level_complete"}],
        "product_ids": [{"product_id": "year", "type": "subscription"}], "app_features": {"max_lives": 7}}"""

    /**
     * Nullable because not every test starts a server; referrerIdIsKeptForTheNextStart needs none.
     */
    private var server: GandalfServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun loaded(gandalf: Gandalf) = gandalf.getSubscriptionProducts().map { it.productId } == listOf("year")

    @Test
    fun initialSetupLoadsAppliesAndSavesTheServerConfig() {
        server = startServer(serverJson)
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        gandalf.initialSetup()
        waitFor { loaded(gandalf) }

        assertEquals("banner_server", gandalf.campaign("level_complete")?.name)
        assertEquals(7L, gandalf.getFeatures().getLong("max_lives"))
        // The server sent no limits or native elements, so the bundled ones stay.
        assertEquals(5, gandalf.limits.sessionImpressions)
        assertTrue(gandalf.getContentList("news", "items").isEmpty())
        // The auth body carries the client id, so the server sees the same id the client reports.
        assertTrue(server!!.bodies("auth").single().contains("\"client_id\":\"${gandalf.clientId}\""))

        // Saving completes after the values are applied, so the test waits for the saved context
        // before restarting; the restarted client then has the server's products at once.
        waitFor { CampaignsStorage(app).getCampaignsContext() != null }
        val restarted = Gandalf(app, "App", DEFAULT_CONFIG)
        assertTrue(loaded(restarted))

        // The server reads this file on every request, so rewriting it makes update load the
        // bundled config, which turns the products back to week.
        serverConfig.writeText(bundledConfig())
        restarted.update()
        waitFor { restarted.getSubscriptionProducts().map { it.productId } == listOf("week") }
    }

    @Test
    fun aServerThatIsDownOrAnswersGarbageLeavesTheBundledContext() {
        server = startServer("not json")
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        gandalf.initialSetup()
        // Garbage and a stopped server each log one load error, and neither replaces the bundled
        // campaigns or writes a saved context.
        waitFor { loggedErrors("Campaigns were not loaded").size == 1 }
        server!!.stop()
        gandalf.update()
        waitFor { loggedErrors("Campaigns were not loaded").size == 2 }

        assertEquals("inter_main", gandalf.campaign("level_complete")?.name)
        assertNull(CampaignsStorage(app).getCampaignsContext())
    }

    @Test
    fun anAnswer401DropsTheTokenAndTheNextCallGetsANewOne() {
        server = startServer(serverJson)
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        gandalf.update()
        waitFor { loaded(gandalf) }
        // After revokeTokens, the next update is answered 401, which clears the stored token. The
        // update after that authorizes again, so two auth calls are seen by the time of the second
        // campaigns request.
        server!!.revokeTokens()
        gandalf.update()
        waitFor { GeneralStorage(app, "").token == null }
        gandalf.update()
        waitFor { server!!.bodies("campaigns").size == 2 }

        assertEquals(2, server!!.bodies("auth").size)
    }

    @Test
    fun environmentResetsTheTokenAndReloadsOnlyAfterInitialSetup() {
        server = startServer(serverJson)
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        // Setting the environment clears a stored token at once and persists the value for new
        // clients.
        GeneralStorage(app, "").token = "old"
        gandalf.environment = Environment.STAGE
        assertNull(GeneralStorage(app, "").token)
        assertEquals(Environment.STAGE, Gandalf(app, "App", DEFAULT_CONFIG).environment)
        gandalf.initialSetup()
        // Only initialSetup loaded: the change before it did not.
        waitFor { server!!.bodies("campaigns").size == 1 }

        // After initialSetup, a change reloads and re-authorizes, since the token was cleared.
        gandalf.environment = Environment.PROD
        waitFor { server!!.bodies("campaigns").size == 2 }
        assertEquals(2, server!!.bodies("auth").size)
    }

    @Test
    fun turnOffGeoIpIsSentKeptAndReloads() {
        server = startServer(serverJson)
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        // Setting turnOffGeoIP reloads on its own, with no setup call; the flag is sent in the
        // auth body and kept for new clients.
        gandalf.turnOffGeoIP = true
        waitFor { loaded(gandalf) }

        assertTrue(server!!.bodies("auth").single().contains("\"turn_off_geoip\":true"))
        assertTrue(Gandalf(app, "App", DEFAULT_CONFIG).turnOffGeoIP)
    }

    @Test
    fun referrerIdIsKeptForTheNextStart() {
        // The referrer set on one client is stored, so a new client targets by it straight away.
        Gandalf(app, "App", DEFAULT_CONFIG).referrerId = "ads"
        assertEquals("sub_level", Gandalf(app, "App", DEFAULT_CONFIG).campaign("level_complete")?.name)
    }
}
