/*
 * Per-type impression caps from the config; each field stays null when its key is absent.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * sessionImpressions caps the impressions of one campaign type in a session; interstitialInterval is the
 * least number of seconds between two interstitial impressions.
 */
data class Limits(
    @SerializedName("session_impressions") val sessionImpressions: Int? = null,
    @SerializedName("interstitial_interval") val interstitialInterval: Int? = null
) {
    /**
     * True only when both fields are null, so a zero still counts as set.
     */
    fun isEmpty(): Boolean = sessionImpressions == null && interstitialInterval == null

    companion object {
        fun empty(): Limits = Limits()
    }
}
