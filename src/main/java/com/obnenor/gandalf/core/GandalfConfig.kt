/*
 * Builds the body of the token request from the app and user models, the device's OS version and
 * first locale, a session count supplied by the caller and the geo-IP switch.
 */
package com.obnenor.gandalf.core

import android.content.Context
import android.os.Build
import com.obnenor.gandalf.model.config.Application
import com.obnenor.gandalf.model.config.User

/**
 * What the SDK tells the server about the app, the user and the device when it asks for a token.
 */
class GandalfConfig(
    private val context: Context,
    private val application: Application,
    val user: User,
    var turnOffGeoIP: Boolean
) {
    /**
     * turnOffGeoIP is a var, so a change shows up in the next request built.
     */
    fun authRequest(sessions: Int): Map<String, Any> = mapOf(
        "client_id" to user.id,
        "app_name" to application.name,
        "app_version" to application.version,
        "first_version" to application.firstInstalledVersion,
        "package" to application.packageName,
        "platform" to "android",
        "os_version" to Build.VERSION.RELEASE,
        "locale" to context.resources.configuration.locales[0].toLanguageTag(),
        "fresh_install" to user.isFreshInstall,
        "sessions" to sessions,
        "turn_off_geoip" to turnOffGeoIP
    )
}
