/*
 * Checks limited-time offers (LtoInfo), which start when a campaign with an lto section is
 * requested and last for its duration in seconds. The bundled config supplies gems_offer on the
 * shop event. gandalfWithSavedCampaigns saves extra campaigns before construction, covering other
 * spots and durations, a destination app and subscription targeting. Offers are followed through
 * getLimitedOffers and through the observeLimitedOffers and observeCompleteOfferEvents streams;
 * the streams update asynchronously, hence waitFor.
 */
package com.obnenor.gandalf

import android.content.Intent
import android.net.Uri
import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.config.SubscriptionState
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OffersTest {

    private fun gandalfWithSavedCampaigns(): Gandalf {
        // promo_lto lasts an hour and points to com.other.app; short lasts one second; lost uses
        // the spot nowhere; subs_only targets inactive subscribers and sells week.
        val saved = Gson().fromJson("""{"campaigns": [
            {"name": "promo_lto", "type": "cross_promo", "event": "menu", "destination": {"type": "application", "value": "com.other.app"},
             "lto": {"spot": "main_menu", "duration": 3600}},
            {"name": "short", "type": "banner", "event": "tick", "lto": {"spot": "main_menu", "duration": 1}},
            {"name": "lost", "type": "rewarded_video", "event": "lost", "lto": {"spot": "nowhere", "duration": 60}},
            {"name": "subs_only", "type": "subscription", "event": "sub", "targeting": {"subscription_status": ["inactive"]},
             "lto": {"spot": "main_menu", "duration": 3600}, "products": [{"name": "s_week", "product_id": "week"}]}]}""",
            CampaignsContext::class.java)
        CampaignsStorage(app).save(saved)
        return Gandalf(app, "App", DEFAULT_CONFIG)
    }

    private fun Gandalf.offerNames() = getLimitedOffers().map { it.name }

    @Test
    fun aCampaignStartsAnOfferUntilItIsCompleted() {
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        val observed = mutableListOf<List<LtoInfo>>()
        val completed = mutableListOf<String>()
        gandalf.observeLimitedOffers().subscribe { observed.add(it) }
        gandalf.observeCompleteOfferEvents().subscribe { completed.add(it.name) }

        // Requesting the campaign twice still gives a single offer.
        gandalf.campaign("shop")
        gandalf.campaign("shop")
        waitFor { observed.lastOrNull()?.size == 1 }
        val offer = gandalf.getLimitedOffers().single()
        assertEquals(listOf("gems_offer", "main_menu", "gems_100"), listOf(offer.name, offer.spot, offer.productId))
        assertEquals(mapOf("title" to "-50%"), offer.content)
        // endTime is the start plus the 3600-second duration in milliseconds; the window allows up
        // to ten seconds between the start and this check.
        assertTrue(offer.endTime - System.currentTimeMillis() in 3_590_000..3_600_000)
        // A new client built over the same storage lists the offer, so offers are persisted.
        assertEquals(listOf("gems_offer"), Gandalf(app, "App", DEFAULT_CONFIG).offerNames())

        // After completeOffer, the next shop request starts no new offer, and the completion is
        // emitted once.
        gandalf.completeOffer("gems_offer")
        gandalf.campaign("shop")
        waitFor { completed == listOf("gems_offer") && observed.last().isEmpty() }
        assertTrue(gandalf.getLimitedOffers().isEmpty())
    }

    @Test
    fun purchasesCompleteOffersAndBlockNewOnes() {
        val bought = Gandalf(app, "App", DEFAULT_CONFIG)
        // Buying the offer's product before the campaign is shown keeps gems_offer from starting.
        bought.trackInApp("gems_100", "1.99", "USD")
        bought.campaign("shop")
        assertTrue(bought.getLimitedOffers().isEmpty())

        val gandalf = gandalfWithSavedCampaigns()
        gandalf.campaign("sub")
        assertEquals(listOf("subs_only"), gandalf.offerNames())
        // Activating the subscription for week, the product of subs_only, ends that offer.
        gandalf.trackSubscriptionActivation(false, "week", "4.99", "USD")
        assertTrue(gandalf.getLimitedOffers().isEmpty())
    }

    @Test
    fun spotsDefaultContentInstallAndExpiry() {
        val gandalf = gandalfWithSavedCampaigns()
        val observed = mutableListOf<List<String>>()
        gandalf.observeLimitedOffers().subscribe { list -> observed.add(list.map { it.name }) }
        gandalf.initialSetup()
        gandalf.campaign("lost")
        gandalf.campaign("menu")
        gandalf.campaign("tick")

        // The saved promo_lto campaign defines no content, yet its offer carries a Sale title and
        // the destination app as packageName.
        val promo = gandalf.getLimitedOffers().first { it.name == "promo_lto" }
        // lost is missing from the list although its campaign was requested; its spot nowhere
        // gives no listed offer.
        assertEquals(listOf("promo_lto", "short"), gandalf.offerNames())
        assertEquals(mapOf("title" to "Sale"), promo.content)
        assertEquals("com.other.app", promo.packageName)

        // The one-second offer short drops out on its own once it has expired, leaving promo_lto.
        waitFor { observed.lastOrNull() == listOf("promo_lto") }
        // The package-added broadcast for the promo's app is expected to end promo_lto.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")))
        waitFor { observed.last().isEmpty() }
    }

    @Test
    fun anOfferWhoseTargetingNoLongerMatchesIsNotListed() {
        val gandalf = gandalfWithSavedCampaigns()
        gandalf.campaign("sub")
        assertEquals(listOf("subs_only"), gandalf.offerNames())
        // Targeting is checked when offers are listed, not only when they start: once the status
        // turns active, subs_only is hidden.
        gandalf.subscriptionStatus = SubscriptionState.ACTIVE
        assertTrue(gandalf.getLimitedOffers().isEmpty())
    }
}
