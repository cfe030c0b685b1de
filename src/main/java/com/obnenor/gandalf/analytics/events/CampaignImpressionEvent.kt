/*
 * Builds a Gson-serializable record of one campaign impression by joining an Impression's counters
 * and identity with purchase statuses and the player's level state. Callers go through create,
 * which copies fields across and leaves the timestamp to its default, so the record is stamped
 * when it is built.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.analytics.model.LevelStateInfo
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.utils.extensions.getCurrentTimeIntervalMillis
import com.google.gson.annotations.SerializedName

/**
 * Each property has an explicit JSON key, so renaming a Kotlin property keeps the wire format;
 * isDefault, for instance, is still written as isDefaultConfig. mode, maxLevel and level are
 * nullable with no default, so every constructor call must pass them.
 */
data class CampaignImpressionEvent(
    @SerializedName("campaignName")
    val campaignName: String,
    @SerializedName("impressionNumber")
    val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber")
    val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber")
    val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber")
    val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName")
    val eventName: String,
    @SerializedName("eventNumber")
    val eventNumber: Int,
    @SerializedName("sessionEventNumber")
    val sessionEventNumber: Int,
    @SerializedName("sessionNumber")
    val sessionNumber: Int,
    @SerializedName("isDefaultConfig")
    val isDefault: Boolean,
    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,
    @SerializedName("inAppStatus")
    val inAppStatus: String,
    @SerializedName("timestamp")
    val timestamp: Double = getCurrentTimeIntervalMillis(),
    @SerializedName("parameters")
    val parameters: Map<String, String>? = null,
    @SerializedName("mode")
    val mode: String?,
    @SerializedName("maxLevel")
    val maxLevel: Int?,
    @SerializedName("level")
    val level: Int?
) {
    companion object {
        /**
         * The first twelve arguments are positional and follow constructor order, so reordering
         * the Int counters in the constructor would silently misassign them; timestamp is skipped,
         * which forces the rest to be named.
         */
        fun create(impression: Impression, subscription: String, inApp: String, levelState: LevelStateInfo) = CampaignImpressionEvent(
            impression.campaignName,
            impression.impressionNumber,
            impression.sessionImpressionNumber,
            impression.campaignTypeImpressionNumber,
            impression.campaignTypeSessionImpressionNumber,
            impression.eventName,
            impression.eventNumber,
            impression.sessionEventNumber,
            impression.sessionNumber,
            impression.isDefaultConfig,
            subscription,
            inApp,
            parameters = impression.parameters,
            mode = levelState.mode,
            maxLevel = levelState.maxLevel,
            level = levelState.level
        )
    }
}
