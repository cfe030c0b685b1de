/*
 * Names the campaign types with the raw strings the config uses for them.
 */
package com.obnenor.gandalf.model

enum class CampaignType(val rawValue: String) {
    INTERSTITIAL("interstitial"),
    REWARDED_VIDEO("rewarded_video"),
    BANNER("banner"),
    SUBSCRIPTION("subscription"),
    MULTI_SUBSCRIPTION("multi_subscription"),
    IN_APP("inapp"),
    CROSS_PROMO("cross_promo"),
    EXTERNAL("external");

    companion object {
        /**
         * The match is exact and case-sensitive, so null or a string such as "Banner" gives null.
         */
        fun fromValue(value: String?): CampaignType? = values().firstOrNull { it.rawValue == value }
    }
}
