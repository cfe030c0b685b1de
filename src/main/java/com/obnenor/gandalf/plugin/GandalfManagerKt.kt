/*
 * Gson and Android helpers that GandalfManager uses to parse caller JSON into maps and lists, turn
 * results back into JSON strings, and read the screen orientation.
 */
@file:JvmName("GandalfManagerKt")

package com.obnenor.gandalf.plugin

import android.app.Application
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private const val TAG = "[Gandalf]"

/**
 * Any parse failure is logged with the input text and returns null instead of throwing.
 */
fun Gson.parseMapFromString(json: String): Map<String, Any>? {
    return try {
        fromJson(
            json,
            object : TypeToken<Map<String?, Any?>?>() {}.type
        )
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse map from json string: $json", e)
        null
    }
}

/**
 * Same contract as parseMapFromString, for a JSON array of strings.
 */
fun Gson.parseStringArray(json: String): List<String>? {
    return try {
        fromJson(
            json,
            object : TypeToken<List<String?>?>() {}.type
        )
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse list from json string: $json", e)
        null
    }
}

fun getJsonString(map: Map<String, Any?>?): String {
    // A null map is written as the empty object "{}" rather than as "null".
    return if (map == null) {
        "{}"
    } else {
        Gson().toJson(map)
    }
}

fun getJsonString(list: List<Any>): String {
    return Gson().toJson(list)
}


internal fun Application.getCurrentOrientation(): Int {
    // Returns a Configuration orientation constant, which isPortraitOrientation compares with
    // ORIENTATION_PORTRAIT.
    return resources.configuration.orientation
}
