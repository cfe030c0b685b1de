/*
 * Wraps one Gandalf client behind a process-wide singleton and exposes it to callers as JSON
 * strings, GDF plugin models and integer campaign types that GDFCampaignType converts. Properties
 * set before init are kept in fields and copied into the client when init creates it. Setting them
 * after init also pushes them to the client. Most methods go through gandalfClient, so init must
 * run first or they throw IllegalStateException. provideCampaignFor caches the last campaign and
 * promo destination for each type. The current* getters and openCampaignDestination read that
 * cache, and feature updates reach the registered callback on the Android main thread.
 */
package com.obnenor.gandalf.plugin

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.net.Uri
import android.util.Log

import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.GDFContentItem
import com.obnenor.gandalf.plugin.model.getMapType
import com.obnenor.gandalf.plugin.model.getMapToGDFContent
import com.obnenor.gandalf.plugin.model.getMapToGDFLimits
import com.obnenor.gandalf.plugin.model.campaigns.GDFBannerCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFDestinationType
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppProduct
import com.obnenor.gandalf.plugin.model.campaigns.GDFInterstitialCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFMultiSubscriptionCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoDestination
import com.obnenor.gandalf.plugin.model.campaigns.GDFSubscriptionCampaign
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers

class GandalfManager {

    companion object {
        /**
         * Created eagerly when the companion loads, so every getInstance call returns this same
         * object.
         */
        private val instance = GandalfManager()

        @JvmStatic
        fun getInstance(): GandalfManager {
            return instance
        }
    }

    /**
     * Stays null until init, and isInitialized, gandalfClient and the property setters all test
     * it.
     */
    private var client: Gandalf? = null
    private var application: Application? = null
    /**
     * Read at each feature update rather than at subscription time, so a callback set after init
     * still receives updates.
     */
    private var featureUpdateCallback: OnFeaturesUpdateCallback? = null

    /**
     * Throws instead of returning null, so any delegating method called before init fails with
     * this message.
     */
    private val gandalfClient: Gandalf
        get() = client ?: throw IllegalStateException("Gandalf client was not initialized.")

    /**
     * Evaluates to false before init because no application is stored yet.
     */
    val isPortraitOrientation: Boolean get() = application?.let { it.getCurrentOrientation() == ORIENTATION_PORTRAIT } ?: false

    // region Client initialization

    val isInitialized: Boolean get() = client != null

    fun init(application: Application, appName: String, defaultConfig: String, clientId: String? = null) {
        // Assigned before the initialized check, so a repeated call still replaces the application
        // used for orientation while keeping the first client.
        this.application = application
        if (isInitialized) {
            Log.d("[Gandalf]", "Gandalf sdk already initialized.")
            return
        }
        client = Gandalf(application, appName, defaultConfig, clientId)
        // Copies values set before init: environment and subscriptionStatus only when non-null,
        // logging always.
        client?.let { client ->
            environment?.let {
                client.environment = it
            }
            subscriptionStatus?.let {
                client.subscriptionStatus = it
            }
            client.isLoggingEnabled = isLoggingEnabled
        }
        // Runs once per manager, because a repeated init returns before reaching this line.
        observeFeaturesUpdate()
        Log.d("[Gandalf]", "Gandalf sdk initialization complete.")
    }

    private fun observeFeaturesUpdate() {
        // client is non-null here because this is only called from init after assignment; each
        // emission is moved to the main thread before the callback runs.
        client!!.getFeatures().observeUpdate().observeOn(AndroidSchedulers.mainThread()).subscribe {
            featureUpdateCallback?.onUpdate()
        }
    }

    fun setup() {
        // Requires init; otherwise gandalfClient throws.
        gandalfClient.initialSetup()
    }

    // endregion

    // region Properties

    var environment: Environment? = null
        set(value) {
            field = value
            // A null value is stored but never pushed, so an initialized client keeps its previous
            // environment.
            if (client != null && value != null) {
                client?.environment = value
            }
        }

    /**
     * Defaults to true, and init copies whatever value is held at that moment.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            client?.isLoggingEnabled = value
        }

    var referrerId: String? = null
        set(value) {
            field = value
            // Unlike environment, null is forwarded as well, whenever a client exists.
            client?.referrerId = value
        }

    var subscriptionStatus: SubscriptionState? = null
        set(value) {
            field = value
            // Same rule as environment: null is stored here but not sent to the client.
            if (client != null && value != null) {
                client?.subscriptionStatus = value
            }
        }

    // endregion

    // region Setup

    fun setOnFeaturesUpdateCallback(callback: OnFeaturesUpdateCallback) {
        // Keeps a single callback, so each call replaces the previous one.
        this.featureUpdateCallback = callback
    }

    fun update() {
        gandalfClient.update()
    }

    fun setGameMode(mode: String) {
        gandalfClient.setGameMode(mode)
    }

    fun setGameLevel(level: Int) {
        gandalfClient.setGameLevel(level)
    }

    fun setGameMaxLevel(level: Int) {
        gandalfClient.setGameMaxLevel(level)
    }

    fun getAllFeatures(): String {
        // The features map is serialized by getJsonString, and a null map becomes "{}".
        return getJsonString(gandalfClient.getFeatures().getAllFeatures())
    }

    fun getAllDefaultFeatures(): String {
        return getJsonString(gandalfClient.getFeatures().getAllDefaultFeatures())
    }

    fun getInAppProducts(): String {
        // Uses client? rather than gandalfClient, so before init this returns "[]" instead of
        // throwing.
        val inappProducts = client?.getInappProducts() ?: emptyList()
        return getJsonString(inappProducts.map { GDFInAppProduct.from(it) })
    }

    fun getSubscriptionProducts(): String {
        // Products are serialized as the client returns them, without conversion to GDF models.
        val subscriptions = client?.getSubscriptionProducts() ?: emptyList()
        return getJsonString(subscriptions)
    }

    fun getClientId(): String{
        return gandalfClient.clientId
    }

    // endregion

    // region Limits

    fun getLimits() = getMapToGDFLimits(this.gandalfClient.limits)

    /**
     * The integer campaign type is mapped to a GDFCampaignType and then to the client's own type
     * before the lookup.
     */
    fun getLastImpression(campaignType: Int, campaignName: String, event: String): Impression? {
        return gandalfClient.getLastImpression(
            GDFCampaignType.from(campaignType).getMapType(),
            campaignName,
            event
        )
    }

    fun hasProcessedPurchase(product: String): Boolean =
        gandalfClient.hasProcessedPurchase(product)

    // endregion

    // region Campaigns

    fun provideCampaignFor(event: String): GDFCampaign? {
        // When the client returns no campaign, the result is null and the cache is left unchanged,
        // so a getter may still return an earlier campaign.
        return gandalfClient.campaign(event)?.let {
            val type = GDFCampaignType.from(it.type)
            // Overwrites any campaign cached earlier for the same type, so each type holds only
            // the most recent one.
            currentCampaigns[type] = it
            (it as? PromoCampaign)?.let { promo -> GDFPromoDestination.from(promo)?.let { destination -> currentPromoDestinations[type] = destination } }
            GDFCampaign.from(it)
        }
    }

    /**
     * Each access builds a fresh GDF model from the cached campaign and gives null if nothing is
     * cached or the cached class does not match.
     */
    val currentInterstitialCampaign: GDFInterstitialCampaign? get() = (currentCampaigns[GDFCampaignType.Interstitial] as? InterstitialCampaign)?.let { GDFInterstitialCampaign.from(it) }

    val currentSubscriptionCampaign: GDFSubscriptionCampaign? get() = (currentCampaigns[GDFCampaignType.Subscription] as? SubscriptionCampaign)?.let { GDFSubscriptionCampaign.from(it) }

    val currentMultiSubscriptionCampaign: GDFMultiSubscriptionCampaign? get() = (currentCampaigns[GDFCampaignType.MultiSubscription] as? MultiSubscriptionCampaign)?.let { GDFMultiSubscriptionCampaign.from(it) }

    val currentInAppCampaign: GDFInAppCampaign? get() = (currentCampaigns[GDFCampaignType.InApp] as? InAppCampaign)?.let { GDFInAppCampaign.from(it) }

    val currentCrossPromoCampaign: GDFPromoCampaign? get() = (currentCampaigns[GDFCampaignType.CrossPromo] as? PromoCampaign)?.let { GDFPromoCampaign.from(it) }

    val currentExternalCampaign: GDFPromoCampaign? get() = (currentCampaigns[GDFCampaignType.External] as? PromoCampaign)?.let { GDFPromoCampaign.from(it) }

    val currentBannerCampaign: GDFBannerCampaign? get() = (currentCampaigns[GDFCampaignType.Banner] as? BannerCampaign)?.let { GDFBannerCampaign.from(it) }

    /**
     * Filled only by provideCampaignFor, with at most one entry per GDFCampaignType.
     */
    private val currentCampaigns = mutableMapOf<GDFCampaignType, Campaign>()
    private val currentPromoDestinations = mutableMapOf<GDFCampaignType, GDFPromoDestination>()

    /**
     * tagsString is a JSON array: for example "[\"a\",\"b\"]" becomes the list a, b, while null or
     * unparseable text becomes an empty list.
     */
    fun getContentList(group: String, key: String, tagsString: String? = null): String {
        return getJsonString(
            gandalfClient.getContentList(
                group,
                key,
                tagsString?.let { Gson().parseStringArray(it) } ?: emptyList()
            )
        )
    }

    fun getEarliestContent(group: String, key: String): GDFContentItem? {
        // Returns null when the client has no item for the group and key.
        return gandalfClient.getEarliestContent(group, key)?.getMapToGDFContent()
    }

    fun getLatestContent(group: String, key: String): GDFContentItem? {
        return gandalfClient.getLatestContent(group, key)?.getMapToGDFContent()
    }

    // endregion

    // region Tracking

    fun trackAppLaunch() {
        gandalfClient.trackAppLaunch()
    }

    fun trackCustomEvent(event: String, params: String) {
        // params must be a JSON object; invalid text is logged and passed on as a null map.
        gandalfClient.trackCustomEvent(event, Gson().parseMapFromString(params))
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        gandalfClient.trackSubscriptionActivation(isTrial, productId, price, currency)
    }

    fun trackInApp(productId: String, price: String, currency: String) {
        gandalfClient.trackInApp(productId, price, currency)
    }

    fun trackExternalInApp(productId: String, price: String, currency: String) {
        gandalfClient.trackExternalInApp(productId, price, currency)
    }

    // region Promo

    fun trackImpression(campaignType: Int) {
        gandalfClient.trackImpression(GDFCampaignType.from(campaignType).getMapType())
    }

    fun trackImpressionWithInfo(campaignType: Int, info: String) {
        gandalfClient.trackImpression(
            GDFCampaignType.from(campaignType).getMapType(),
            Gson().parseMapFromString(info)
        )
    }

    fun trackImpressionFail(campaignType: Int, reason: String) {
        gandalfClient.trackImpressionFail(GDFCampaignType.from(campaignType).getMapType(), reason)
    }

    fun trackClick(campaignType: Int) {
        gandalfClient.trackClick(GDFCampaignType.from(campaignType).getMapType())
    }

    fun trackPurchaseClick(campaignType: Int, productId: String) {
        gandalfClient.trackPurchaseClick(GDFCampaignType.from(campaignType).getMapType(), productId)
    }

    fun openCampaignDestination(context: Context, campaignType: Int) {
        val type = GDFCampaignType.from(campaignType)
        // Does nothing unless provideCampaignFor has cached a destination for this type.
        val destination = currentPromoDestinations[type] ?: return

        // Destination types other than Application and Link are ignored.
        when(destination.type) {
            GDFDestinationType.Application -> {
                openPromoApplication(context, destination.value)
            }
            GDFDestinationType.Link -> {
                openPromoLink(context, destination.value)
            }
            else -> {
            }
        }
    }

    private fun openPromoApplication(context: Context, packageName: String) {
        try {
            // Tries the store app's market URI first for the package name.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            Log.e(
                "[Gandalf]",
                "Can't open promo app page.",
                anfe
            )
            // Web fallback for devices without a market handler; this second call is outside the
            // try, so its ActivityNotFoundException reaches the caller.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    private fun openPromoLink(context: Context, link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        try {
            // If no activity can handle the link, the failure is only logged and the method
            // returns normally.
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Log.e(
                "[Gandalf]",
                "Can't resolve app to open promo link: $link"
            )
        }
    }

    // endregion

    // endregion
}
