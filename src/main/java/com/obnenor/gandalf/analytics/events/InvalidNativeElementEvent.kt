/*
 * Gson-serialized analytics record naming an invalid native element, with optional string
 * parameters and a timestamp.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.utils.extensions.getCurrentTimeIntervalMillis
import com.google.gson.annotations.SerializedName

/**
 * eventParams is serialized under the key "parameters".
 */
data class InvalidNativeElementEvent(
        @SerializedName("name") val name: String,
        @SerializedName("parameters") val eventParams: List<String>? = null,
        @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalMillis()
)
