/*
 * Carries only the subscription and in-app status strings for Gson. It is stamped from
 * getCurrentTimeIntervalMillis at construction unless a timestamp is given.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.utils.extensions.getCurrentTimeIntervalMillis
import com.google.gson.annotations.SerializedName

data class SimpleAnalyticsEvent(
    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,

    @SerializedName("inAppStatus")
    val inAppStatus: String,

    @SerializedName("timestamp")
    val timestamp: Double = getCurrentTimeIntervalMillis()
)
