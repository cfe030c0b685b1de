/*
 * Records one session's id with its opening and closing timestamps, which Gson writes under
 * snake_case keys.
 */
package com.obnenor.gandalf.analytics.events

import com.google.gson.annotations.SerializedName

data class StartEndSessionEvent(
    @SerializedName("session_id")
    val sessionId: String,

    @SerializedName("opening_timestamp")
    val openTimestamp: Double,

    @SerializedName("closing_timestamp")
    val closeTimestamp: Double
)
