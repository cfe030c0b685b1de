/*
 * Checks how Gandalf picks campaigns from DEFAULT_CONFIG or from saved campaigns: event and
 * parameter checks, targeting by referrer and statuses, the per-session caps, the interstitial
 * interval and the impression counters. Gandalf instances share state through the app's storage,
 * so building a second instance acts as a restart.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignsTest {

    /**
     * Referrer "ads" lets sub_level's targeting pass, and tests clear it to fall back to
     * inter_main.
     */
    private fun gandalf() = Gandalf(app, "App", DEFAULT_CONFIG).apply { referrerId = "ads" }

    @Test
    fun providesTheFirstMatchingDefaultCampaignForTheEvent() {
        val campaign = gandalf().campaign("level_complete", mapOf("level" to 3))

        assertEquals("sub_level", campaign?.name)
        assertEquals("week", (campaign as SubscriptionCampaign).product?.productId)
        // Serving a default campaign records its type, which is read back through a new
        // GeneralStorage.
        assertEquals(setOf("subscription"), GeneralStorage(app, "").usedDefaultCampaignTypes)
    }

    @Test
    fun noCampaignReportsAnEventOrParameterThatIsNotANativeElement() {
        val gandalf = gandalf()
        // A known event with no campaign gives null without logging; only the next two calls log.
        assertNull(gandalf.campaign("main_menu"))
        assertNull(gandalf.campaign("unknown"))
        gandalf.referrerId = null
        gandalf.campaign("level_complete")
        gandalf.trackImpression(CampaignType.INTERSTITIAL)
        // After the interstitial impression, level_complete gives null anyway, so only the logged
        // message shows that the stage parameter is refused.
        assertNull(gandalf.campaign("level_complete", mapOf("stage" to 1)))

        assertEquals(
            listOf("Invalid native element found event=unknown params=null", "Invalid native element found event=level_complete params=[stage]"),
            loggedErrors("Invalid native element")
        )
    }

    @Test
    fun eachTargetingFieldRulesOutTheCampaign() {
        val settings = listOf<Gandalf.() -> Unit>(
            { referrerId = null },
            { subscriptionStatus = SubscriptionState.ACTIVE },
            { authorizationStatus = AuthorizationStatus.AUTHORIZED },
            { trackExternalInApp("gems_100", "1.99", "USD") }
        )
        for (setting in settings) {
            // Statuses and purchases persist, so the preferences are cleared before each setting
            // to test it on its own.
            app.getSharedPreferences("gandalf_general", 0).edit().clear().commit()
            val gandalf = gandalf().apply(setting)
            // Each setting on its own rules out sub_level and leaves inter_main.
            assertEquals("inter_main", gandalf.campaign("level_complete")?.name)
        }
    }

    @Test
    fun statusesSetThroughGandalfAreKeptAcrossARestart() {
        gandalf().subscriptionStatus = SubscriptionState.ACTIVE
        // The new instance reads back ACTIVE, so sub_level no longer matches.
        assertEquals("inter_main", gandalf().campaign("level_complete")?.name)
    }

    @Test
    fun inAppPurchasesAreKeptAndMakeTheStatusPurchased() {
        gandalf().trackInApp("gems_100", 1.99, "USD")
        val restarted = gandalf()

        assertTrue(restarted.hasProcessedPurchase("gems_100"))
        assertFalse(restarted.hasProcessedPurchase("week"))
        // The kept purchase makes the in-app status purchased, which rules out sub_level.
        assertEquals("inter_main", restarted.campaign("level_complete")?.name)
    }

    @Test
    fun sessionImpressionsLimitEachType() {
        val gandalf = gandalf()
        // Five subscription impressions pass, and the sixth request falls back to inter_main, so
        // the session cap for subscriptions here is five.
        repeat(5) {
            assertEquals("sub_level", gandalf.campaign("level_complete")?.name)
            gandalf.trackImpression(CampaignType.SUBSCRIPTION)
        }
        assertEquals("inter_main", gandalf.campaign("level_complete")?.name)
    }

    @Test
    fun interstitialIntervalHoldsTheNextInterstitial() {
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        assertEquals("inter_main", gandalf.campaign("level_complete")?.name)
        gandalf.trackImpression(CampaignType.INTERSTITIAL)
        // Right after an interstitial impression the interval blocks the next one, and with
        // nothing else matching the result is null.
        assertNull(gandalf.campaign("level_complete"))
    }

    @Test
    fun savedCampaignsReplaceTheDefaults() {
        val saved = Gson().fromJson(
            """{"campaigns": [{"name": "banner_saved", "type": "banner", "event": "level_complete"}]}""",
            CampaignsContext::class.java
        )
        // The saved campaigns take the place of DEFAULT_CONFIG's campaigns in the next instance.
        CampaignsStorage(app).save(saved)

        assertEquals("banner_saved", gandalf().campaign("level_complete")?.name)
        // Nothing was served from the defaults, so no type is recorded.
        assertTrue(GeneralStorage(app, "").usedDefaultCampaignTypes.isEmpty())
    }

    @Test
    fun lastImpressionCountsRequestsImpressionsAndEvents() {
        val gandalf = gandalf()
        val campaign = gandalf.campaign("level_complete", mapOf("level" to 3))!!
        gandalf.trackImpression(CampaignType.SUBSCRIPTION)
        gandalf.campaign("level_complete")

        val impression = gandalf.getLastImpression(CampaignType.SUBSCRIPTION, "sub_level", "level_complete")!!
        // There has been one impression so far but two requests of level_complete, so both event
        // counters are 2.
        assertEquals(listOf(1, 1, 1, 1, 2, 2), with(impression) {
            listOf(impressionNumber, sessionImpressionNumber, campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber, eventNumber, sessionEventNumber)
        })
        // An unknown campaign name gives null.
        assertEquals(null, gandalf.getLastImpression(CampaignType.SUBSCRIPTION, "never", "level_complete"))

        // The campaign form takes the event and parameters of the last request of that type.
        val last = gandalf.getLastImpression(campaign, "other")!!
        assertEquals("level_complete", last.eventName)
        // The parameters are null even though this campaign came from the request with level 3.
        assertEquals(null, last.parameters)
        assertTrue(last.isDefaultConfig)

        val restarted = gandalf().getLastImpression(CampaignType.SUBSCRIPTION, "sub_level", "level_complete")!!
        // The total count survives the restart, while the session count starts again at 0.
        assertEquals(listOf(1, 0), listOf(restarted.impressionNumber, restarted.sessionImpressionNumber))
    }
}
