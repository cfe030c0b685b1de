/*
 * Checks GandalfManager, the bridge that hands Unity campaigns, values and tracking as ints and
 * JSON strings. Each test uses a fresh instance initialised from the bundled default_config.json.
 * Campaigns come back as small GDFCampaign values, while the full campaign sits in a current field
 * for its type. Tracking is checked both in the local impression counters and in the bodies the
 * local GandalfServer received. Logging is turned back on after every test because one test
 * switches it off.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnFeaturesUpdateCallback
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.GDFLimits
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFDestinationType
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoDestination
import com.obnenor.gandalf.plugin.model.campaigns.ScreenType
import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GandalfManagerTest {

    /**
     * A new instance rather than getInstance, so each test starts uninitialised; only
     * initOnceWithTheValuesSetBefore also touches the singleton.
     */
    private val manager = GandalfManager()

    /**
     * Restores Logger after each test, because initOnceWithTheValuesSetBefore sets
     * isLoggingEnabled to false and later tests count logged errors through loggedErrors.
     */
    @After
    fun enableLogging() {
        Logger.setEnabled(true)
    }

    /**
     * Returns the manager so a test can chain on it, as init().referrerId = "ads" does.
     */
    private fun init() = manager.apply { init(app, "App", DEFAULT_CONFIG) }

    @Test
    fun initOnceWithTheValuesSetBefore() {
        manager.environment = Environment.STAGE
        manager.subscriptionStatus = SubscriptionState.ACTIVE
        manager.isLoggingEnabled = false
        assertFalse(manager.isInitialized)
        assertFalse(manager.isPortraitOrientation)

        init()
        val clientId = manager.getClientId()
        // A second init with another user id is expected to be ignored: the client id stays the
        // one from the first call.
        manager.init(app, "App", DEFAULT_CONFIG, "other")

        assertTrue(manager.isInitialized)
        assertTrue(manager.isPortraitOrientation)
        assertEquals(clientId, manager.getClientId())
        manager.provideCampaignFor("unknown")
        assertTrue(loggedErrors("Invalid native element").isEmpty())
        // A separate GeneralStorage sees what the manager persisted: the environment, and the
        // subscription state stored as a lowercase string.
        val storage = GeneralStorage(app, "")
        assertEquals(Environment.STAGE, storage.environment)
        assertEquals("active", storage.subscriptionState)
        // Changes made after init reach storage too. The storage object created above is expected
        // to show them, so it must read on each access rather than keep the values it saw first.
        manager.environment = Environment.PROD
        manager.subscriptionStatus = SubscriptionState.INACTIVE
        assertEquals(listOf(Environment.PROD, "inactive"), listOf(storage.environment, storage.subscriptionState))
        // The singleton is a different instance from manager and needs its own init.
        GandalfManager.getInstance().init(app, "App", DEFAULT_CONFIG)
        assertTrue(GandalfManager.getInstance().isInitialized)
    }

    @Test
    fun campaignsForUnityFromEachKind() {
        // With referrerId "ads", level_complete resolves to the subscription campaign sub_level.
        // The returned GDFCampaign holds the name and a type number, while the screen and product
        // are read from currentSubscriptionCampaign.
        init().referrerId = "ads"
        assertEquals(GDFCampaign("sub_level", 3), manager.provideCampaignFor("level_complete"))
        val subscription = manager.currentSubscriptionCampaign!!
        with(subscription.screen) {
            assertEquals(listOf(ScreenType.Creative, "{\"title\":\"Go Pro\"}", 2f, "p.png", "l.png", "#000000", 80, true),
                listOf(type, attributes, buttonCloseTimeout, portraitUrl, landscapeUrl, bgColor, bgOpacity, bgBlurred))
        }
        assertEquals("week", subscription.product?.productId)

        // Clearing the referrer brings back the plain interstitial for the same event, with a
        // splash time of 1.0.
        manager.referrerId = null
        manager.provideCampaignFor("level_complete")
        assertEquals(1.0, manager.currentInterstitialCampaign?.splashTime)
        manager.provideCampaignFor("menu")
        val promo = manager.currentCrossPromoCampaign!!
        assertEquals(listOf(ScreenType.Custom, "promo1"), listOf(promo.screen.type, promo.screen.screenId))
        assertEquals(GDFPromoDestination(GDFDestinationType.Application, "com.other.app"), promo.destination)
        manager.provideCampaignFor("shop")
        assertEquals(0, manager.currentInAppCampaign?.products?.single()?.productType)
        // An event with no campaign gives null and leaves the banner and external fields unset.
        assertNull(manager.provideCampaignFor("nothing"))
        assertNull(manager.currentBannerCampaign)
        assertNull(manager.currentExternalCampaign)
    }

    @Test
    fun valuesAsJson() {
        init()
        // Right after init, before any setup, features are the empty object while the defaults
        // already hold the bundled max_lives, written as a Gson double (5.0).
        assertEquals("{}", manager.getAllFeatures())
        assertTrue(manager.getAllDefaultFeatures().contains("\"max_lives\":5.0"))
        // Products are serialized with camelCase keys; in-app entries carry a productType and
        // subscription entries don't.
        assertEquals("[{\"productId\":\"gems_100\",\"productContext\":{},\"productType\":0}]", manager.getInAppProducts())
        assertEquals("[{\"productId\":\"week\",\"productContext\":{}}]", manager.getSubscriptionProducts())
        // The third argument is a JSON array of tags: ["sale"] yields a list starting with n2, and
        // text that is not JSON still yields a list holding n1, so bad tags don't empty the
        // result.
        assertTrue(manager.getContentList("news", "items", "[\"sale\"]").startsWith("[{\"id\":\"n2\""))
        assertTrue(manager.getContentList("news", "items", "not json").contains("n1"))
        assertEquals("{\"title\":\"Hi\"}", manager.getLatestContent("news", "items")?.data)
        assertEquals("n2", manager.getEarliestContent("news", "items")?.id)
        assertEquals(GDFLimits(5, 30), manager.getLimits())
    }

    @Test
    fun trackingWithIntsAndJson() {
        // Events go to this server; it is stopped in finally so its port is freed even when an
        // assertion fails.
        val server = startServer()
        try {
            init()
            manager.provideCampaignFor("level_complete")
            val interstitial = GDFCampaignType.Interstitial.value
            // Of the three impressions tracked here, one has info that is not JSON; all three
            // still count, which is why the last impression number below is 3.
            manager.trackImpressionWithInfo(interstitial, "{\"ad_unit_id\": \"unit1\"}")
            manager.trackImpressionWithInfo(interstitial, "not json")
            manager.trackImpression(interstitial)
            manager.trackClick(interstitial)
            // A custom event whose params are not JSON is still sent, only without a custom_params
            // field (checked below).
            manager.trackCustomEvent("boss", "not json")
            manager.trackExternalInApp("coins", "0.99", "EUR")

            assertEquals(3, manager.getLastImpression(interstitial, "inter_main", "level_complete")?.impressionNumber)
            assertNull(manager.getLastImpression(interstitial, "never", "level_complete"))
            // An external in-app purchase marks its product as processed locally at once, without
            // waiting for the server.
            assertTrue(manager.hasProcessedPurchase("coins"))
            waitFor { server.bodies("events/ads_impression").size == 2 && server.bodies("events/custom").size == 1 }
            // Alongside the two ads_impression bodies awaited above, exactly one
            // applovin_ads_impression body is expected for the three impressions.
            assertEquals(1, server.bodies("events/applovin_ads_impression").size)
            assertFalse(server.bodies("events/custom").single().contains("custom_params"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun featuresCallbackOnUpdate() {
        // The server answers campaigns with max_lives 7, so the features change once setup's load
        // completes.
        val server = startServer("""{"app_features": {"max_lives": 7}}""")
        try {
            var updates = 0
            init().setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback {
                override fun onUpdate() { updates++ }
            })
            manager.setup()
            // Two updates are awaited; after the second, the features show the server's value as a
            // Gson double.
            waitFor { updates == 2 }
            assertEquals("{\"max_lives\":7.0}", manager.getAllFeatures())
        } finally {
            server.stop()
        }
    }

    @Test
    fun opensTheDestinationOfAPromoCampaign() {
        // Campaigns saved before init are used instead of the bundled ones: a cross-promo to
        // another app and an external link.
        CampaignsStorage(app).save(Gson().fromJson("""{"campaigns": [
            {"name": "promo_app", "type": "cross_promo", "event": "menu", "destination": {"type": "application", "value": "com.other.app"}},
            {"name": "site", "type": "external", "event": "open_site", "destination": {"type": "link", "value": "https://example.com/a"}}]}""",
            CampaignsContext::class.java))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With checkActivities(true), Robolectric's startActivity throws unless some activity
        // resolves the intent, so only intents registered through addResolveInfoForIntent can
        // open.
        shadowOf(app).checkActivities(true)
        val webPage = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.other.app"))
        shadowOf(app.packageManager).addResolveInfoForIntent(webPage, ResolveInfo())
        init()
        val crossPromo = GDFCampaignType.CrossPromo.value

        // Nothing starts before provideCampaignFor, because the manager has no current cross-promo
        // yet.
        manager.openCampaignDestination(activity, crossPromo)
        assertNull(shadowOf(activity).nextStartedActivity)
        manager.provideCampaignFor("menu")
        // With only the web store page resolvable, the application destination opens that page.
        manager.openCampaignDestination(activity, crossPromo)
        assertEquals(webPage.data, shadowOf(activity).nextStartedActivity.data)

        // Once a market: handler is registered, it is preferred over the web page.
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other.app"))
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo())
        manager.openCampaignDestination(activity, crossPromo)
        assertEquals(market.data, shadowOf(activity).nextStartedActivity.data)

        manager.provideCampaignFor("open_site")
        // Resolution checks are off again, so the external link starts even though no resolver was
        // registered for it.
        shadowOf(app).checkActivities(false)
        manager.openCampaignDestination(activity, GDFCampaignType.External.value)
        assertEquals("https://example.com/a", shadowOf(activity).nextStartedActivity.dataString)
    }
}
