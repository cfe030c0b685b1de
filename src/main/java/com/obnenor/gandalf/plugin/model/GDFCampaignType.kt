/*
 * Converts between the Unity side's numbered campaign types and CampaignType, with one entry for
 * each of the eight types.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

/**
 * The campaign types as the Unity side numbers them.
 */
enum class GDFCampaignType(val value: Int, internal val type: CampaignType) {
    Interstitial(0, CampaignType.INTERSTITIAL),
    RewardedVideo(1, CampaignType.REWARDED_VIDEO),
    Banner(2, CampaignType.BANNER),
    Subscription(3, CampaignType.SUBSCRIPTION),
    MultiSubscription(4, CampaignType.MULTI_SUBSCRIPTION),
    InApp(5, CampaignType.IN_APP),
    CrossPromo(6, CampaignType.CROSS_PROMO),
    External(7, CampaignType.EXTERNAL);

    companion object {
        /**
         * A number outside 0 to 7 throws IllegalArgumentException.
         */
        fun from(value: Int): GDFCampaignType =
            values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown campaign type $value")

        /**
         * Every CampaignType has an entry here, so first always finds one.
         */
        fun from(type: CampaignType): GDFCampaignType = values().first { it.type == type }
    }
}

fun GDFCampaignType.getMapType(): CampaignType = type
