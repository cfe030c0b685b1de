/*
 * Drives the singleton GandalfManager through a whole session against the server named by the
 * gandalf.url property, and prints each result instead of asserting it. Subscription status and
 * environment are set after init and before setup. The run then waits until features arrive from
 * the server, asks for campaigns, sends tracking calls and reads the stored values back as JSON
 * strings.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: plays the app's and Unity's part against a running stub server (see README).
 * Run it with -Dtest=ExampleHost -Dgandalf.url=http://127.0.0.1:PORT/.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        println("Server: ${System.getProperty(NetworkClient.URL_PROPERTY)}")
        val manager = GandalfManager.getInstance()
        manager.init(app, "Example", DEFAULT_CONFIG)
        manager.subscriptionStatus = SubscriptionState.INACTIVE
        manager.environment = Environment.STAGE
        manager.setup()
        // getAllFeatures gives "{}" until features are loaded (valuesAsJson expects exactly that
        // right after init), so this holds the reads below until the load started by setup has
        // landed; waitFor fails after five seconds.
        waitFor { manager.getAllFeatures() != "{}" }

        for (event in listOf("level_complete", "shop")) {
            val campaign: GDFCampaign? = manager.provideCampaignFor(event)
            println("Campaign for $event: $campaign")
        }
        println("Interstitial: ${manager.currentInterstitialCampaign}")
        println("In-app: ${manager.currentInAppCampaign}")
        // The bridge has no offers call: the app reads them from its own client.
        println("Offers: ${Gandalf(app, "Example", DEFAULT_CONFIG).getLimitedOffers()}")

        manager.trackImpression(campaignType = 5)
        manager.trackClick(campaignType = 5)
        manager.trackPurchaseClick(5, "gems_100")
        manager.trackInApp("gems_100", "1.99", "USD")
        println("Last impression: ${manager.getLastImpression(5, "gems_offer", "shop")}")
        println("Purchased gems_100: ${manager.hasProcessedPurchase("gems_100")}")

        println("Features: ${manager.getAllFeatures()}")
        println("Default features: ${manager.getAllDefaultFeatures()}")
        println("In-app products: ${manager.getInAppProducts()}")
        println("Subscription products: ${manager.getSubscriptionProducts()}")
        println("Content: ${manager.getContentList("news", "items")}")
        println("Limits: ${manager.getLimits()}")
        // Keeps the test alive one more second so that tracking requests sent in the background
        // can reach the server before the runner shuts down.
        Thread.sleep(1000)
    }
}
