/*
 * Keeps integer counters in SharedPreferences. A missing key reads as 0, and increase returns the
 * new value.
 */
package com.obnenor.gandalf.counter

import android.content.Context

/**
 * Counters by key, kept in SharedPreferences.
 */
class CounterStorage(context: Context) {

    private val prefs = context.getSharedPreferences("gandalf_counters", Context.MODE_PRIVATE)

    fun get(key: String): Int = prefs.getInt(key, 0)

    fun increase(key: String): Int = (get(key) + 1).also { prefs.edit().putInt(key, it).apply() }
}
