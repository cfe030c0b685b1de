/*
 * Saves the campaigns context as JSON in its own SharedPreferences file and reads it back; commit
 * makes each save synchronous.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

/**
 * The context of the last server load, kept as JSON.
 */
class CampaignsStorage(context: Context) {

    private val prefs = context.getSharedPreferences("gandalf_campaigns", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun save(context: CampaignsContext) {
        prefs.edit().putString(KEY, gson.toJson(context)).commit()
    }

    /**
     * Null when nothing has been saved yet.
     */
    fun getCampaignsContext(): CampaignsContext? =
        prefs.getString(KEY, null)?.let { gson.parseJsonString(it, CampaignsContext::class.java) }

    private companion object {
        const val KEY = "campaigns_context"
    }
}
