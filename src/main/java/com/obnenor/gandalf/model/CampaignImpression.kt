/*
 * Ties a served campaign to the event and string parameters that requested it, and holds the
 * counters reported for one impression. Child campaigns are read through from the campaign each
 * time, and Impression is an immutable value whose copies change only the name.
 */
package com.obnenor.gandalf.model

/**
 * A campaign as it was provided for an event; parameters are the event's parameters as strings.
 */
class CampaignImpression(
    val campaign: Campaign,
    val isDefaultCampaign: Boolean,
    val eventName: String,
    val parameters: Map<String, String>?
) {
    val childCampaigns: List<NestedCampaign> get() = campaign.childCampaigns
}

/**
 * A null productId returns null without searching, and with duplicate product ids the first child
 * wins.
 */
fun CampaignImpression.childCampaign(productId: String?): NestedCampaign? =
    productId?.let { id -> childCampaigns.firstOrNull { it.productId == id } }

data class Impression(
    val campaignName: String,
    val impressionNumber: Int,
    val sessionImpressionNumber: Int,
    val campaignTypeImpressionNumber: Int,
    val campaignTypeSessionImpressionNumber: Int,
    val eventName: String,
    val eventNumber: Int,
    val sessionEventNumber: Int,
    val sessionNumber: Int,
    val isDefaultConfig: Boolean,
    val parameters: Map<String, String>? = null
)

fun Impression.updateWithName(name: String): Impression = copy(campaignName = name)
