/*
 * Builds a Gson-serializable record of a named session event with optional free-form parameters
 * and the player's level state, stamped when create runs.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.analytics.model.LevelStateInfo
import com.obnenor.gandalf.utils.extensions.getCurrentTimeIntervalMillis
import com.google.gson.annotations.SerializedName

/**
 * The first four JSON keys are snake_case while mode, maxLevel and level stay camelCase, so
 * consumers must read both styles.
 */
data class CustomSessionEvent(
    @SerializedName("event_name")
    val eventName: String,
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("custom_params")
    val params: Map<String, Any>? = null,
    @SerializedName("timestamp")
    val timestamp: Double = getCurrentTimeIntervalMillis(),
    @SerializedName("mode")
    val mode: String?,
    @SerializedName("maxLevel")
    val maxLevel: Int?,
    @SerializedName("level")
    val level: Int?
) {
    companion object {
        const val EVENT_SESSION_START = "sessionStart"

        /**
         * Any event name is accepted, and EVENT_SESSION_START is one value callers may pass.
         * Parameter values are typed Any, so Gson writes each by its runtime type.
         */
        fun create(event: String, sessionId: String, params: Map<String, Any>?, levelState: LevelStateInfo) = CustomSessionEvent(
            event,
            sessionId,
            params,
            mode = levelState.mode,
            maxLevel = levelState.maxLevel,
            level = levelState.level
        )
    }
}
