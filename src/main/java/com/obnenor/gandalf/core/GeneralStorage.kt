/*
 * Every property is a delegate built by value, which binds a preference key, a default, and a
 * SharedPreferences getter and setter. Reads go to the preferences each time, with no cache.
 * Writes use apply, so they reach the disk asynchronously but later reads see them at once.
 */
package com.obnenor.gandalf.core

import android.content.Context
import android.content.SharedPreferences
import com.obnenor.gandalf.network.Environment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The SDK's settings and state, kept in SharedPreferences. sessionsPerVersion is kept per versionName.
 */
class GeneralStorage(context: Context, versionName: String) {

    private val prefs = context.getSharedPreferences("gandalf_general", Context.MODE_PRIVATE)

    var clientId by stringValue("client_id")
    var token by stringValue("token")
    var firstInstalledVersion by stringValue("first_installed_version")
    var referrerId by stringValue("referrer_id")
    var subscriptionState by stringValue("subscription_state")
    var inAppStatus by stringValue("inapp_status")
    var authorizationStatus by stringValue("authorization_status")
    var turnOffGeoIP by value("turn_off_geoip", false, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)
    var globalSessionCounter by intValue("global_sessions")
    /**
     * The key includes versionName, so each app version has its own counter starting at 0.
     */
    var sessionsPerVersion by intValue("sessions_$versionName")
    var usedDefaultCampaignTypes by stringSet("used_default_campaigns")
    var purchasedSubscriptions by stringSet("purchased_subscriptions")
    var purchasedInApps by stringSet("purchased_inapps")

    var environment: Environment
        get() = Environment.values().firstOrNull { it.name == prefs.getString("environment", null) } ?: Environment.PROD
        set(value) = prefs.edit().putString("environment", value.name).apply()

    private fun stringValue(key: String) =
        value<String?>(key, null, SharedPreferences::getString, SharedPreferences.Editor::putString)

    private fun intValue(key: String) = value(key, 0, SharedPreferences::getInt, SharedPreferences.Editor::putInt)

    /**
     * The returned set is copied with toSet before callers use it; the non-null assertion rests on
     * the non-null default passed in.
     */
    private fun stringSet(key: String) = value<Set<String>>(key, emptySet(),
        { k, default -> getStringSet(k, default)!!.toSet() }, SharedPreferences.Editor::putStringSet)

    /**
     * A generic delegate that receives the key and either the default or the new value; for
     * example, intValue reads with getInt(key, 0) and writes with putInt(key, value).
     */
    private fun <T> value(
        key: String,
        default: T,
        read: SharedPreferences.(String, T) -> T,
        write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor
    ) = object : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T = prefs.read(key, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = prefs.edit().write(key, value).apply()
    }
}
