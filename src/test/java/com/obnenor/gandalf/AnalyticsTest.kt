/*
 * Drives Gandalf against the stub GandalfServer and checks the JSON events it receives. Each test
 * builds Gandalf from DEFAULT_CONFIG and calls its tracking methods. Because the bodies reach the
 * server after the calls return, each test then waits until enough of them have arrived under
 * "events/<key>" before reading them. A fresh server starts for every test and is stopped
 * afterwards.
 */
package com.obnenor.gandalf

import android.app.Activity
import com.obnenor.gandalf.model.CampaignType
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.GandalfServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private val server: GandalfServer = startServer()

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Waits for count events of that key and returns them.
     */
    private fun events(key: String, count: Int): List<JsonObject> {
        // Waits for at least count bodies rather than exactly count, so tests that need an exact
        // number check the size afterwards.
        waitFor { server.bodies("events/$key").size >= count }
        return server.bodies("events/$key").map { JsonParser.parseString(it).asJsonObject }
    }

    /**
     * The values are sorted, so the order in which events arrive does not matter.
     */
    private fun List<JsonObject>.strings(field: String) = map { it.get(field).asString }.sorted()

    @Test
    fun campaignEventsOfRequestedCampaigns() {
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        // This click comes before any banner campaign was requested, and it sends no click event:
        // only two clicks arrive in total.
        gandalf.trackClick(CampaignType.BANNER)
        gandalf.referrerId = "ads"
        // With referrer "ads" this request serves sub_level with the parameter level 3.
        gandalf.campaign("level_complete", mapOf("level" to 3))
        gandalf.trackImpression(CampaignType.SUBSCRIPTION)
        gandalf.trackPurchaseClick(CampaignType.SUBSCRIPTION, "week")
        gandalf.referrerId = null
        gandalf.campaign("level_complete")
        gandalf.trackImpression(CampaignType.INTERSTITIAL)
        // Passing ad parameters sends the impression under applovin_ads_impression instead of
        // ads_impression, with each value turned into a string.
        gandalf.trackImpression(CampaignType.INTERSTITIAL, mapOf("ad_unit_id" to "unit1", "revenue" to 0.5))
        gandalf.trackImpressionFail(CampaignType.INTERSTITIAL, "no_fill")
        gandalf.trackClick(CampaignType.INTERSTITIAL)

        val impressions = events("impression", 2)
        // Besides sub_level, an impression named sub_level_week arrives, while the ad impressions
        // go to their own keys.
        assertEquals(listOf("sub_level", "sub_level_week"), impressions.strings("campaignName"))
        // The first body to arrive carries the requested parameters, with 3 sent as the string
        // "3".
        assertEquals("3", impressions[0].getAsJsonObject("parameters").get("level").asString)
        assertEquals(1, events("ads_impression", 1).single().get("impressionNumber").asInt)
        val appLovin = events("applovin_ads_impression", 1).single()
        assertEquals("{\"ad_unit_id\":\"unit1\",\"revenue\":\"0.5\"}", appLovin.get("parameters").toString())
        assertEquals("no_fill", events("impression_fail", 1).single().get("reason").asString)
        assertEquals(listOf("inter_main", "sub_level_week"), events("click", 2).strings("campaignName"))
        // Read again without waiting, so this checks that no third click arrived.
        assertEquals(2, server.bodies("events/click").size)
    }

    @Test
    fun purchasesCarryTheProductAndAreKnownAfterwards() {
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        gandalf.referrerId = "ads"
        gandalf.campaign("level_complete")
        gandalf.trackImpression(CampaignType.SUBSCRIPTION)
        // The price is given as a Double and sent as the string "4.99"; the next call passes the
        // string directly.
        gandalf.trackSubscriptionActivation(true, "week", 4.99, "USD")
        gandalf.trackSubscriptionActivation(false, "week", "5.0", "USD")
        gandalf.campaign("shop")
        gandalf.trackPurchaseClick(CampaignType.IN_APP, "gems_100")
        gandalf.trackInApp("gems_100", 1.99, "USD")
        gandalf.trackExternalInApp("coins", "0.99", "EUR")

        val trial = events("trial_activation", 1).single()
        assertEquals(listOf("sub_level_week", "week", "4.99", "USD"), listOf("campaignName", "product_id", "price", "currency").map { trial.get(it).asString })
        assertEquals("5.0", events("paid_subscription_activation", 1).single().get("price").asString)
        val inApps = events("in_app", 2).sortedBy { it.get("campaignName").asString }
        assertEquals(listOf("external", "gems_offer_100"), inApps.map { it.get("campaignName").asString })
        // Sorted by name, the external purchase reports purchased and gems_offer_100 reports
        // never_purchased. Each event carries the status from before its own purchase, after the
        // earlier ones.
        assertEquals(listOf("purchased", "never_purchased"), inApps.map { it.get("inAppStatus").asString })
        assertTrue(gandalf.hasProcessedPurchase("week") && gandalf.hasProcessedPurchase("gems_100") && gandalf.hasProcessedPurchase("coins"))
    }

    @Test
    fun launchCustomAndSessionEventsCarryTheLevelState() {
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        gandalf.trackAppLaunch()
        gandalf.setGameMode("hard")
        gandalf.setGameMaxLevel(10)
        gandalf.setGameLevel(3)
        // Custom events carry the current mode, max level and level as strings, and the parameters
        // as a JSON object that keeps numbers as numbers.
        gandalf.trackCustomEvent("boss", mapOf("hp" to 5))
        gandalf.initialSetup()
        // Starting and stopping an activity after initialSetup produces a sessionStart custom
        // event and a session event that share one session_id.
        Robolectric.buildActivity(Activity::class.java).setup().stop()

        assertEquals("inactive", events("app_launch", 1).single().get("subscriptionStatus").asString)
        val custom = events("custom", 2).associateBy { it.get("event_name").asString }
        val boss = custom.getValue("boss")
        assertEquals(listOf("hard", "10", "3", "{\"hp\":5}"), listOf(boss.get("mode").asString, boss.get("maxLevel").asString,
            boss.get("level").asString, boss.get("custom_params").toString()))
        val sessionId = custom.getValue("sessionStart").get("session_id").asString
        assertEquals(sessionId, events("session", 1).single().get("session_id").asString)
    }

    @Test
    fun eventsThatCouldNotBeSentAreSentOnceOnTheNextSetup() {
        // The test's own server is stopped first, so the launch event fails to send.
        server.stop()
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        gandalf.trackAppLaunch()
        waitFor { loggedErrors("Can't send events/app_launch").isNotEmpty() }

        val upServer = startServer()
        try {
            // initialSetup resends the launch event that failed, this time to the new server.
            gandalf.initialSetup()
            waitFor { upServer.bodies("events/app_launch").size == 1 }
            Robolectric.buildActivity(Activity::class.java).setup().stop()
            // A second activity cycle lets the session event through. By then app_launch must
            // still have arrived only once, so it is not resent.
            Robolectric.buildActivity(Activity::class.java).setup()
            waitFor { upServer.bodies("events/session").size == 1 }
            assertEquals(1, upServer.bodies("events/app_launch").size)
        } finally {
            upServer.stop()
        }
    }
}
