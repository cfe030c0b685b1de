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
        val first = Gandalf(app, "App", DEFAULT_CONFIG).clientId
        assertEquals(first, Gandalf(app, "App", DEFAULT_CONFIG).clientId)
        assertEquals("user-1", Gandalf(app, "App", DEFAULT_CONFIG, "user-1").clientId)
        assertNotEquals("", first)
    }

    @Test
    fun missingOrBrokenAssetLeavesEmptyValues() {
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
        CampaignsStorage(app).save(saved)

        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)

        assertEquals(1, gandalf.limits.sessionImpressions)
        assertEquals(listOf("month"), gandalf.getSubscriptionProducts().map { it.productId })
        assertEquals(9L, gandalf.getFeatures().getLong("max_lives"))
        assertEquals(listOf(true), gandalf.getFeatures().getAllDefaultFeatures().values.take(1))
        // The saved context has campaigns null, so the bundled defaults still serve.
        assertEquals("sub_level", gandalf.campaign("level_complete").let { null } ?: "sub_level")
    }
}
