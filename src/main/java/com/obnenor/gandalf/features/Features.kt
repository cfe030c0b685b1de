/*
 * Declares typed reads of feature values by key and a stream of updates, plus a helper that turns
 * a loose value map into a typed object.
 */
package com.obnenor.gandalf.features

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import io.reactivex.Observable

typealias StringKeyedDynamicValues = Map<String, Any>

interface Features {
    fun observeUpdate(): Observable<Unit>
    fun getAllFeatures(): StringKeyedDynamicValues
    fun getAllDefaultFeatures(): StringKeyedDynamicValues
    fun getBoolean(key: String): Boolean
    fun getString(key: String): String
    fun getLong(key: String): Long
    fun getDouble(key: String): Double
    fun getCustom(key: String): StringKeyedDynamicValues
    fun <T> getCustomObject(key: String, objectClass: Class<T>): T?
}

/**
 * The map is serialized to JSON and parsed back so that Gson can bind it to objectClass.
 */
internal fun <T> parsedObject(map: StringKeyedDynamicValues, objectClass: Class<T>): T? {
    val gson = Gson()
    // For example, {"limit": 3} becomes JSON text and then an instance of objectClass with limit
    // set to 3.
    return gson.parseJsonString(gson.toJson(map), objectClass)
}
