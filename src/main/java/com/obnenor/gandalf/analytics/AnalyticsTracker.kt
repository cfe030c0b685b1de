/*
 * Turns SDK happenings into analytics payloads, which Gson serializes and send posts with an auth
 * token. Session identity lives in sessionId and sessionStartTime, which are reset whenever
 * SessionManager reports a session start. The status fields and levelState are set from outside
 * and read at the moment each event is built. A failed post puts the event into AnalyticsStorage
 * instead of retrying it in place.
 */
package com.obnenor.gandalf.analytics

import com.obnenor.gandalf.analytics.events.CampaignImpressionEvent
import com.obnenor.gandalf.analytics.events.CustomSessionEvent
import com.obnenor.gandalf.analytics.events.ImpressionFailEvent
import com.obnenor.gandalf.analytics.events.InvalidNativeElementEvent
import com.obnenor.gandalf.analytics.events.ProductPurchaseEvent
import com.obnenor.gandalf.analytics.events.SimpleAnalyticsEvent
import com.obnenor.gandalf.analytics.events.StartEndSessionEvent
import com.obnenor.gandalf.analytics.model.LevelStateInfo
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.session.SessionManager
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.getCurrentTimeIntervalMillis
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.UUID

/**
 * Sends each event to events/<key> on the io scheduler; an event that can't be sent is kept in storage
 * and sent again on setup and on every return to the foreground.
 */
class AnalyticsTracker(
    var client: NetworkClient,
    private val authManager: AuthorizationManager,
    private val storage: AnalyticsStorage,
    sessionManager: SessionManager
) {
    /**
     * key becomes the last path segment, so IMPRESSION is posted to events/impression.
     */
    enum class CampaignEvent(val key: String) {
        IMPRESSION("impression"),
        ADS_IMPRESSION("ads_impression"),
        APPLOVIN_ADS_IMPRESSION("applovin_ads_impression"),
        IMPRESSION_FAIL("impression_fail"),
        CLICK("click"),
        TRIAL_ACTIVATION("trial_activation"),
        PAID_SUBSCRIPTION_ACTIVATION("paid_subscription_activation"),
        IN_APP("in_app")
    }

    /**
     * Read when track or trackAppLaunch builds a body, so an update affects only events built
     * afterwards.
     */
    var subscriptionStatus = SubscriptionState.INACTIVE
    var inAppStatus = InAppStatus.NEVER_PURCHASED
    /**
     * A single instance whose fields callers change in place; it is passed as is to the event
     * factories.
     */
    val levelState = LevelStateInfo()

    private val gson = Gson()
    /**
     * Starts with a random id at construction and is replaced by onSessionStart, so events sent
     * before the first session start carry this initial id.
     */
    private var sessionId = UUID.randomUUID().toString()
    private var sessionStartTime = getCurrentTimeIntervalMillis()

    init {
        // On every session start a new session id and start time are set before the session_start
        // custom event is sent.
        sessionManager.observeSessionStart().subscribe { onSessionStart() }
    }

    fun setup() {
        sendStoredEvents()
    }

    fun onForeground() {
        sendStoredEvents()
    }

    fun onBackground() {
        // Reports the current session with its start time and the current time as its end. The
        // session id is not reset here, only on the next session start.
        send("session", StartEndSessionEvent(sessionId, sessionStartTime, getCurrentTimeIntervalMillis()))
    }

    /**
     * Chooses the body by priority: a failure event for IMPRESSION_FAIL, a purchase event when
     * data carries a ProductInfo under PRODUCT_INFO, otherwise a plain impression event. For
     * example, CLICK with a ProductInfo in data is sent as a purchase body to events/click.
     */
    fun track(event: CampaignEvent, impression: Impression, data: Map<String, Any>?) {
        val subscription = subscriptionStatus.stringValue
        val inApp = inAppStatus.stringValue
        // as? yields null for a missing entry or a value of another type, so such data falls to
        // the plain impression branch.
        val productInfo = data?.get(ProductPurchaseEvent.PRODUCT_INFO) as? ProductInfo
        val body = when {
            event == CampaignEvent.IMPRESSION_FAIL -> ImpressionFailEvent.create(
                impression, data?.get(ImpressionFailEvent.FAIL_REASON)?.toString().orEmpty(), subscription, inApp, levelState
            )
            productInfo != null -> ProductPurchaseEvent.create(impression, productInfo, subscription, inApp, levelState)
            else -> {
                // The data of an ads impression joins the impression's parameters as strings.
                val parameters = data?.let { impression.parameters.orEmpty() + it.mapValues { e -> e.value.toString() } }
                // Map + lets data entries override impression parameters with the same key. For
                // example, parameters {a=1} and data {a=2, b=true} give {a=2, b=true}. With null
                // data the parameters stay as they were.
                CampaignImpressionEvent.create(
                    impression.copy(parameters = parameters ?: impression.parameters), subscription, inApp, levelState
                )
            }
        }
        send(event.key, body)
    }

    fun trackAppLaunch() {
        send("app_launch", SimpleAnalyticsEvent(subscriptionStatus.stringValue, inAppStatus.stringValue))
    }

    fun trackCustomSessionEvent(event: String, params: Map<String, Any>?) {
        send("custom", CustomSessionEvent.create(event, sessionId, params, levelState))
    }

    fun trackInvalidNativeElement(event: String, params: Set<String>?) {
        send("invalid_native_element", InvalidNativeElementEvent(event, params?.toList()))
    }

    private fun onSessionStart() {
        sessionId = UUID.randomUUID().toString()
        sessionStartTime = getCurrentTimeIntervalMillis()
        // Sent after the id is replaced, so this event carries the new session id.
        trackCustomSessionEvent(CustomSessionEvent.EVENT_SESSION_START, null)
    }

    private fun send(key: String, event: Any) {
        // Gson serializes the event now, on the caller's thread, so the stored body holds the
        // values at track time.
        send(AnalyticsStorage.StoredEvent("events/$key", gson.toJson(event)))
    }

    private fun send(event: AnalyticsStorage.StoredEvent) {
        // The post runs inside withToken on an io thread, and any exception thrown there reaches
        // the error callback.
        Completable
            .fromAction { authManager.withToken { client.post(event.path, event.body, it) } }
            .subscribeOn(Schedulers.io())
            .subscribe({ Logger.log("Sent ${event.path}") }, { error ->
                Logger.logError("Can't send ${event.path}, kept for later", error)
                // The stored event keeps its path and body, so a resend posts exactly the request
                // that failed.
                storage.add(event)
            })
    }

    private fun sendStoredEvents() {
        // takeAll empties the storage first, and an event that fails again is added back by send's
        // error handler for the next drain.
        storage.takeAll().forEach { send(it) }
    }
}

/**
 * Only IMPRESSION gives true.
 */
val AnalyticsTracker.CampaignEvent.shouldTrackChildCampaigns: Boolean
    get() = this == AnalyticsTracker.CampaignEvent.IMPRESSION
