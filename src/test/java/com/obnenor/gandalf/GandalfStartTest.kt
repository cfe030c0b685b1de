/*
 * Checks how a Gandalf client starts with no network. Values come from the context saved in
 * CampaignsStorage when there is one, and otherwise from the bundled asset named by
 * DEFAULT_CONFIG. An asset that is absent or broken leaves empty values. Also covers the client id
 * kept across instances, feature reads with defaults and type checks, and content filtered by tags
 * or picked as earliest or latest.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GandalfStartTest {

    @Test
    fun startsFromTheBundledConfig() {
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)

        assertEquals(5, gandalf.limits.sessionImpressions)
        assertEquals(30, gandalf.limits.interstitialInterval)
        assertEquals(listOf("week"), gandalf.getSubscriptionProducts().map { it.productId })
        assertEquals(listOf("gems_100"), gandalf.getInappProducts().map { it.productId })
        assertTrue(gandalf.getInappProducts().single().isConsumable)
        assertEquals(5L, gandalf.getFeatures().getLong("max_lives"))
        assertEquals(CampaignType.INTERSTITIAL, gandalf.campaign("level_complete")?.type)
    }

    @Test
    fun clientIdIsKeptAndAnExplicitUserIdWins() {
        // The generated id is stored and reused by later instances. An explicit user id replaces
        // it for that instance only, and the id is never empty.
        val first = Gandalf(app, "App", DEFAULT_CONFIG).clientId
        assertEquals(first, Gandalf(app, "App", DEFAULT_CONFIG).clientId)
        assertEquals("user-1", Gandalf(app, "App", DEFAULT_CONFIG, "user-1").clientId)
        assertNotEquals("", first)
    }

    @Test
    fun missingOrBrokenAssetLeavesEmptyValues() {
        // Both assets are expected to start a client with empty limits, no campaign, no products
        // and no features rather than failing.
        for (asset in listOf("absent.json", "broken.json")) {
            val gandalf = Gandalf(app, "App", asset)
            assertTrue(gandalf.limits.isEmpty())
            assertEquals(null, gandalf.campaign("level_complete"))
            assertTrue(gandalf.getInappProducts().isEmpty())
            assertTrue(gandalf.getFeatures().getAllFeatures().isEmpty())
        }
    }

    @Test
    fun savedContextWinsOverTheBundledOne() {
        val saved = Gson().fromJson(
            """{"limits": {"session_impressions": 1}, "product_ids": [{"product_id": "month", "type": "subscription"}],
               "app_features": {"max_lives": 9}}""",
            CampaignsContext::class.java
        )
        // Saved before construction, so the constructor takes limits, products and features from
        // it instead of from the bundled file.
        CampaignsStorage(app).save(saved)

        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)

        assertEquals(1, gandalf.limits.sessionImpressions)
        assertEquals(listOf("month"), gandalf.getSubscriptionProducts().map { it.productId })
        assertEquals(9L, gandalf.getFeatures().getLong("max_lives"))
        // Defaults still come from the bundled file even though the saved context replaced the
        // features.
        assertEquals(listOf(true), gandalf.getFeatures().getAllDefaultFeatures().values.take(1))
        // The saved context has no campaigns, so the bundled defaults still serve.
        assertEquals("inter_main", gandalf.campaign("level_complete")?.name)
    }

    @Test
    fun featuresFallBackToDefaultsAndWrongTypesCountAsMissing() {
        val saved = Gson().fromJson("""{"app_features": {"max_lives": "many"}}""", CampaignsContext::class.java)
        CampaignsStorage(app).save(saved)
        val features = Gandalf(app, "App", DEFAULT_CONFIG).getFeatures()
        var updates = 0
        // observeUpdate emits the current features on subscribe, so one update is counted without
        // any change.
        features.observeUpdate().subscribe { updates++ }

        assertEquals(1, updates)
        // A value of the wrong type counts as missing. max_lives "many" reads as a string, but
        // getLong falls back to the default 5. show_ads exists only as a boolean default, so
        // getString gives "".
        assertEquals("many", features.getString("max_lives"))
        assertEquals(5L, features.getLong("max_lives"))
        assertEquals(true, features.getBoolean("show_ads"))
        assertEquals("", features.getString("show_ads"))
        // getCustom gives the raw map of an object-valued feature; getCustomObject maps it onto a
        // class, and gives null for an absent key.
        assertEquals(0.2, features.getCustom("shop")["discount"])
        assertEquals(0.2, features.getCustomObject("shop", Shop::class.java)?.discount)
        assertEquals(null, features.getCustomObject("absent", Shop::class.java))
    }

    /**
     * Filled from the shop feature through its discount property.
     */
    class Shop(val discount: Double)

    @Test
    fun contentByTagsEarliestAndLatest() {
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)

        /**
         * The list comes in the order n1, n2, yet n2 is the earliest and n1 the latest, so list
         * order is not what earliest and latest go by.
         */
        assertEquals(listOf("n1", "n2"), gandalf.getContentList("news", "items").map { it.id })
        assertEquals(listOf("n2"), gandalf.getContentList("news", "items", listOf("event", "sale")).map { it.id })
        assertEquals("n2", gandalf.getEarliestContent("news", "items")?.id)
        assertEquals("n1", gandalf.getLatestContent("news", "items")?.id)
        /**
         * An unknown list key gives null rather than throwing.
         */
        assertEquals(null, gandalf.getLatestContent("news", "absent"))
    }
}
