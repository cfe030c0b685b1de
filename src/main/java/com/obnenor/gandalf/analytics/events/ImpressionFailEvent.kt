/*
 * Defines a Gson-serialized analytics record of an impression that failed, pairing the
 * impression's counters and triggering event with a failure reason, subscription and in-app status
 * strings, and the player's level state. The companion factory copies each impression and level
 * field into the record, and the timestamp defaults to the current time when the object is built.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.analytics.model.LevelStateInfo
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.utils.extensions.getCurrentTimeIntervalMillis
import com.google.gson.annotations.SerializedName

data class ImpressionFailEvent(
        @SerializedName("campaignName") val campaignName: String,
        //Impression numbers
        @SerializedName("impressionNumber") val impressionNumber: Int,
        @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int,
        @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
        @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,

        @SerializedName("eventName") val eventName: String,
        @SerializedName("eventNumber") val eventNumber: Int,
        @SerializedName("sessionEventNumber") val sessionEventNumber: Int,

        @SerializedName("isDefaultConfig") val isDefault: Boolean,

        @SerializedName("reason") val reason: String,
        @SerializedName("subscriptionStatus") val subscriptionStatus: String,
        @SerializedName("inAppStatus") val inAppStatus: String,

        @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalMillis(),

        @SerializedName("mode") val mode: String?,
        @SerializedName("maxLevel") val maxLevel: Int?,
        @SerializedName("level") val level: Int?
) {

    companion object {

        /**
         * Holds the same string as the serialized key of the reason property.
         */
        const val FAIL_REASON: String = "reason"

        /**
         * Timestamp is not passed, so it is taken when create runs; reason, subscription and inApp
         * are all Strings, so swapping these arguments still compiles but files values under the
         * wrong keys.
         */
        fun create(impression: Impression, reason: String, subscription: String, inApp: String, levelState: LevelStateInfo) = ImpressionFailEvent(
                campaignName = impression.campaignName,
                impressionNumber = impression.impressionNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                sessionEventNumber = impression.sessionEventNumber,
                isDefault = impression.isDefaultConfig,
                reason = reason,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level
        )
    }

}
