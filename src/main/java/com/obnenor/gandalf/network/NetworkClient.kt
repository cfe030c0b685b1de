/*
 * Posts JSON to the server and returns the answer text, opening a fresh HttpURLConnection for
 * every call.
 */
package com.obnenor.gandalf.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * JSON over HTTP POST. The base URL is the system property gandalf.url when set, else the environment's.
 */
class NetworkClient(private val environment: Environment) {

    /**
     * Carries the HTTP status so a caller such as AuthorizationManager can react to a 401.
     */
    class HttpException(val code: Int, message: String) : IOException(message)

    private val baseUrl: String
        get() = (System.getProperty(URL_PROPERTY) ?: environment.url).trimEnd('/') + "/"

    /**
     * Sends the JSON body to path and returns the answer's body; throws HttpException for an answer
     * that is not 2xx and IOException when the server can't be reached.
     */
    fun post(path: String, json: String, token: String? = null): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Connecting and reading are each capped at 15 seconds, and running past either cap
            // throws an IOException.
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }

            val code = connection.responseCode
            // Any code outside 200 to 299 throws before the body is read, e.g. a 401 gives
            // HttpException(401, "POST auth answered 401").
            if (code !in 200..299) {
                throw HttpException(code, "POST $path answered $code")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on every path, including a thrown HttpException.
            connection.disconnect()
        }
    }

    companion object {
        const val URL_PROPERTY = "gandalf.url"
        private const val TIMEOUT_MILLIS = 15_000
    }
}
