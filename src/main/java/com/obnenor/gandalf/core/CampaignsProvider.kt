/*
 * Answers a campaign request for an event. It counts the event and the request in
 * CampaignsTracker, and it starts a limited-time offer when the chosen campaign has one. Statuses,
 * referrer and limits are fields set from outside and read on every request. campaigns stays null
 * until a context is set, and that null is what marks a default campaign in the returned
 * impression.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.session.SessionManager

/**
 * Picks the campaign for an event: the server's (or saved) campaigns when there are any, else the bundled
 * defaults; the first one for the event whose targeting matches and that the limits allow.
 */
class CampaignsProvider(
    context: Context,
    private val tracker: CampaignsTracker,
    private val ltoCampaignManager: LtoCampaignManager,
    generalStorage: GeneralStorage,
    sessionManager: SessionManager
) {
    var limits: Limits = Limits.empty()
    var referrerId: String? = generalStorage.referrerId
    var subscriptionStatus = SubscriptionState.INACTIVE
    var inAppStatus = InAppStatus.NEVER_PURCHASED
    var authorizationStatus = AuthorizationStatus.UNKNOWN

    var campaigns: List<Campaign>? = null
    var defaultCampaigns: List<Campaign> = emptyList()

    fun provideCampaign(event: String, params: Map<String, Any>?): CampaignImpression? {
        // The event is counted even when no campaign is returned.
        tracker.trackEvent(event)

        // Only null falls back to the defaults. An empty non-null list makes every request return
        // null.
        val isDefaultCampaign = campaigns == null
        val campaign = (campaigns ?: defaultCampaigns).firstOrNull {
            it.event == event && isTargeted(it) && isAllowedByLimits(it.type)
        } ?: return null

        if (campaign.lto != null) {
            ltoCampaignManager.startOffer(campaign)
        }

        // Parameter values are turned into strings with toString; for example, 3 becomes "3".
        return CampaignImpression(campaign, isDefaultCampaign, event, params?.mapValues { it.value.toString() })
            .also { tracker.trackRequest(it) }
    }

    /**
     * A campaign without targeting always counts as targeted.
     */
    private fun isTargeted(campaign: Campaign): Boolean = campaign.targeting?.let {
        it.matches(subscriptionStatus, inAppStatus, authorizationStatus) && it.matchesReferrer(referrerId)
    } ?: true

    /**
     * If limits.sessionImpressions is 2 and the type has already had two impressions this session,
     * the type is refused. The interval applies only to interstitials: with an interval of 30 and
     * a last impression 20 s ago, 20000 < 30000, so the type is refused.
     */
    private fun isAllowedByLimits(type: CampaignType): Boolean {
        val sessionLimit = limits.sessionImpressions
        if (sessionLimit != null && tracker.getSessionImpressions(type) >= sessionLimit) {
            return false
        }

        val interval = limits.interstitialInterval
        val lastTime = tracker.getLastImpressionTime(type)
        return type != CampaignType.INTERSTITIAL || interval == null || lastTime == null ||
            System.currentTimeMillis() - lastTime >= interval * 1000L
    }
}
