/*
 * Gets and keeps the bearer token the server expects. The token getter reuses the stored token, or
 * else posts an auth request and stores the token it returns. withToken runs a request with that
 * token and clears it on a 401, so the following call fetches a fresh one.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.session.SessionCounter
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException

class AuthorizationManager(
    var client: NetworkClient,
    private val generalStorage: GeneralStorage,
    val config: GandalfConfig,
    private val sessionCounter: SessionCounter
) {
    private val gson = Gson()

    /**
     * The kept token, else a new one from the server, kept from then on. Blocks: call it off the main thread.
     */
    @get:Synchronized
    val token: String
        get() = generalStorage.token ?: requestToken().also { generalStorage.token = it }

    fun resetToken() {
        generalStorage.token = null
    }

    /**
     * Runs request with the token; an answer 401 resets the token, so the next call asks for a new one.
     */
    fun <T> withToken(request: (String) -> T): T = try {
        request(token)
    } catch (e: NetworkClient.HttpException) {
        // Only a 401 clears the token, and every HttpException, 401 included, is rethrown so the
        // caller still sees the failure.
        if (e.code == 401) resetToken()
        throw e
    }

    private fun requestToken(): String {
        val body = gson.toJson(config.authRequest(sessionCounter.versionSpecificCounter))
        val answer = gson.fromJson(client.post("auth", body), JsonObject::class.java)
        // A missing "token" key or an empty answer throws IOException, so the getter stores
        // nothing.
        return answer?.get("token")?.asString ?: throw IOException("No token in the auth answer")
    }
}
