/*
 * Requests the campaign context from the server and passes the result to the onCampaignsLoaded
 * callback. The request body carries the client id, the fresh-install flag, the per-version
 * session count and the default campaign types already used. Gson parses the answer into a
 * CampaignsContext. The network call, the parsing and the campaign building all run on an io
 * thread, and only the callback runs on the main thread.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CampaignsLoader(
    var client: NetworkClient,
    private val authManager: AuthorizationManager,
    private val sessionCounter: SessionCounter,
    private val user: User
) {
    /**
     * Must be set before load is called; while it is null, a successful load is dropped.
     */
    var onCampaignsLoaded: ((CampaignsContext) -> Unit)? = null

    /**
     * Loads the context on the io scheduler and hands it over on the main thread. A failure is only
     * logged, so the saved or bundled context stays.
     */
    fun load() {
        Single
            .fromCallable {
                val gson = Gson()
                val body = gson.toJson(mapOf(
                    "client_id" to user.id,
                    "fresh_install" to user.isFreshInstall,
                    "sessions" to sessionCounter.versionSpecificCounter,
                    "used_default_campaigns" to user.usedDefaultCampaignTypes
                ))
                val json = authManager.withToken { client.post("campaigns", body, it) }
                // Gson returns null for an empty answer; that null is turned into an error, so the
                // callback never receives null.
                val context = gson.fromJson(json, CampaignsContext::class.java)
                    ?: throw JsonParseException("Empty campaigns answer")
                // Builds the campaigns once here, so a campaign of an unknown type fails the load.
                context.also { it.campaigns }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { context -> onCampaignsLoaded?.invoke(context) },
                { error -> Logger.logError("Campaigns were not loaded", error) }
            )
    }
}
