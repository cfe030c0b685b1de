/*
 * Keeps unsent analytics events as one JSON array under a single SharedPreferences key. Each
 * change reads the whole list, edits it and writes it back. Both public methods are synchronized
 * on the instance, so an add and a takeAll cannot interleave and lose an event.
 */
package com.obnenor.gandalf.analytics

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Events that could not be sent, each as its path and JSON body, kept until they are sent.
 */
class AnalyticsStorage(context: Context) {

    class StoredEvent(val path: String, val body: String)

    private val prefs = context.getSharedPreferences("gandalf_analytics", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listType = object : TypeToken<List<StoredEvent>>() {}.type

    @Synchronized
    fun add(event: StoredEvent) {
        write(read() + event)
    }

    /**
     * Returns the kept events and forgets them.
     */
    @Synchronized
    fun takeAll(): List<StoredEvent> = read().also { write(emptyList()) }

    private fun read(): List<StoredEvent> =
        prefs.getString(KEY, null)?.let { gson.fromJson<List<StoredEvent>>(it, listType) }.orEmpty()

    private fun write(events: List<StoredEvent>) {
        // commit writes synchronously, so the list is on disk before add or takeAll returns.
        prefs.edit().putString(KEY, gson.toJson(events)).commit()
    }

    private companion object {
        const val KEY = "events"
    }
}
