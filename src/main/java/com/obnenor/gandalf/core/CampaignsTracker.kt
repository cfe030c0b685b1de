/*
 * Every count goes through increase, which bumps both a persistent CounterStorage entry and an
 * in-memory session map under a prefixed key (event:, request:, impression: or type:). The session
 * map is cleared on each session start, while the persistent counts keep growing. trackRequest
 * remembers the last campaign requested per type, so a later trackImpression of that type can
 * credit it by name. getLastImpression reads these counters to build an Impression. Clicked
 * products live only in memory; purchased products live in GeneralStorage.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionManager

/**
 * Counts requested events, campaign requests and impressions: in total (kept in CounterStorage) and in
 * the current session (from the last session start), per event, per campaign name and per campaign type.
 */
class CampaignsTracker(
    sessionCounter: SessionCounter,
    sessionManager: SessionManager,
    private val generalStorage: GeneralStorage,
    private val counterStorage: CounterStorage
) {
    /**
     * Uses the same keys as CounterStorage, so every key present here is also counted there.
     */
    private val sessionCounts = mutableMapOf<String, Int>()
    /**
     * Holds one entry per type; a newer request of the same type replaces the older one.
     */
    private val lastRequestedCampaigns = mutableMapOf<CampaignType, CampaignImpression>()
    private val lastImpressionTimes = mutableMapOf<CampaignType, Long>()
    private val clickedProducts = mutableMapOf<CampaignType, String>()

    val lastPresentedInAppCampaignType: CampaignType
        get() = lastImpressedTypeOf(setOf(CampaignType.IN_APP), CampaignType.IN_APP)

    init {
        // Only the session counts reset. Last requests, impression times and clicked products
        // survive across sessions.
        sessionManager.observeSessionStart().subscribe { sessionCounts.clear() }
    }

    fun trackEvent(event: String) {
        increase(eventKey(event))
    }

    fun trackRequest(impression: CampaignImpression) {
        lastRequestedCampaigns[impression.campaign.type] = impression
        increase(requestKey(impression.campaign.name))
    }

    fun trackImpression(type: CampaignType) {
        // Without an earlier request of this type, only the type counter grows and no name counter
        // does.
        lastRequestedCampaigns[type]?.let { increase(nameKey(it.campaign.name)) }
        increase(typeKey(type))
        // Re-inserted, so the map's order is the order of the last impressions.
        lastImpressionTimes.remove(type)
        lastImpressionTimes[type] = System.currentTimeMillis()
    }

    /**
     * A plain click names no product, so it drops the product clicked before on that type.
     */
    fun trackClick(type: CampaignType) {
        clickedProducts.remove(type)
    }

    fun trackProductClick(type: CampaignType, productId: String) {
        clickedProducts[type] = productId
    }

    fun getClickedProductId(type: CampaignType): String? = clickedProducts[type]

    fun trackSubscriptionPurchase(productId: String) {
        // A set union, so buying the same product again changes nothing.
        generalStorage.purchasedSubscriptions = generalStorage.purchasedSubscriptions + productId
    }

    fun trackInAppPurchase(productId: String) {
        generalStorage.purchasedInApps = generalStorage.purchasedInApps + productId
    }

    fun getPurchasedInAppProducts(): Set<String> = generalStorage.purchasedInApps

    fun getAllPurchasedProducts(): Set<String> = generalStorage.purchasedSubscriptions + generalStorage.purchasedInApps

    fun getLastRequestedCampaign(type: CampaignType): CampaignImpression? = lastRequestedCampaigns[type]

    /**
     * 0 for a type not shown this session.
     */
    fun getSessionImpressions(type: CampaignType): Int = sessionCounts[typeKey(type)] ?: 0

    fun getLastImpressionTime(type: CampaignType): Long? = lastImpressionTimes[type]

    fun getLastPresentedSubscriptionCampaignType(): CampaignType =
        lastImpressedTypeOf(setOf(CampaignType.SUBSCRIPTION, CampaignType.MULTI_SUBSCRIPTION), CampaignType.SUBSCRIPTION)

    fun getLastImpression(
        campaign: Campaign,
        isDefaultCampaign: Boolean,
        eventName: String,
        parameters: Map<String, String>? = null
    ): Impression = impression(campaign.type, campaign.name, isDefaultCampaign, eventName, parameters)

    /**
     * Null for a campaign name that was never requested.
     */
    fun getLastImpression(
        type: CampaignType,
        name: String,
        isDefaultCampaign: Boolean,
        eventName: String,
        parameters: Map<String, String>? = null
    ): Impression? = if (counterStorage.get(requestKey(name)) == 0) null
    else impression(type, name, isDefaultCampaign, eventName, parameters)

    /**
     * A fixed impression with all counts at zero, named external for both campaign and event. It
     * carries only the global session count and is not marked as default.
     */
    fun getExternalInAppImpression(): Impression =
        Impression(EXTERNAL, 0, 0, 0, 0, EXTERNAL, 0, 0, generalStorage.globalSessionCounter, false)

    /**
     * Reads the counters as they are now. For example, after two impressions of "promo" in an
     * earlier session and one in this session, the name counts are 3 in total and 1 in the
     * session.
     */
    private fun impression(
        type: CampaignType,
        name: String,
        isDefaultCampaign: Boolean,
        eventName: String,
        parameters: Map<String, String>?
    ) = Impression(
        name,
        counterStorage.get(nameKey(name)),
        sessionCounts[nameKey(name)] ?: 0,
        counterStorage.get(typeKey(type)),
        sessionCounts[typeKey(type)] ?: 0,
        eventName,
        counterStorage.get(eventKey(eventName)),
        sessionCounts[eventKey(eventName)] ?: 0,
        generalStorage.globalSessionCounter,
        isDefaultCampaign,
        parameters
    )

    /**
     * mutableMapOf keeps insertion order, and trackImpression re-inserts each type, so the last
     * matching key is the type shown most recently. For example, SUBSCRIPTION followed by
     * MULTI_SUBSCRIPTION gives MULTI_SUBSCRIPTION.
     */
    private fun lastImpressedTypeOf(types: Set<CampaignType>, default: CampaignType): CampaignType =
        lastImpressionTimes.keys.lastOrNull { it in types } ?: default

    private fun increase(key: String) {
        counterStorage.increase(key)
        sessionCounts[key] = (sessionCounts[key] ?: 0) + 1
    }

    private fun eventKey(event: String) = "event:$event"
    private fun requestKey(name: String) = "request:$name"
    private fun nameKey(name: String) = "impression:$name"
    private fun typeKey(type: CampaignType) = "type:${type.rawValue}"

    private companion object {
        const val EXTERNAL = "external"
    }
}
