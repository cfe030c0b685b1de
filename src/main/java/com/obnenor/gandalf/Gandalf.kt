/*
 * Coordinates campaign selection, limited-time offers, analytics tracking, remote content and
 * feature flags for an Android app behind one object. Construction wires the components, restores
 * the last saved server context, fills its gaps from a bundled default config and restores
 * persisted statuses. initialSetup must be called once to start the first load, session counting
 * and the analytics and offer components. Status setters write to GeneralStorage and push the same
 * value to each dependent component, so they stay in step. Tracking calls look up the last
 * campaign requested for a type and send analytics events under its name and, for some events, its
 * child campaigns.
 */
package com.obnenor.gandalf

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.obnenor.gandalf.analytics.AnalyticsStorage
import com.obnenor.gandalf.analytics.AnalyticsTracker
import com.obnenor.gandalf.analytics.AnalyticsTracker.CampaignEvent
import com.obnenor.gandalf.analytics.shouldTrackChildCampaigns
import com.obnenor.gandalf.analytics.model.ImpressionDataParam
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.core.CampaignsLoader
import com.obnenor.gandalf.core.CampaignsProvider
import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.core.ContentProvider
import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.features.Features
import com.obnenor.gandalf.features.FeaturesProvider
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.model.DefaultProduct
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppProduct
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.Product
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.childCampaign
import com.obnenor.gandalf.model.updateWithName
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionManager
import com.obnenor.gandalf.utils.ClientIdProvider
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.getVersionName
import com.obnenor.gandalf.utils.extensions.loadStringFromFile
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * defaultConfig is the asset file name read by loadDefaultContext, and a null userId is replaced
 * by the id from ClientIdProvider.
 */
class Gandalf(
    private val androidApp: Application,
    private val applicationName: String,
    private val defaultConfig: String,
    private val userId: String? = null
) {
    /**
     * Set once by initialSetup; it makes later initialSetup calls no-ops and decides whether an
     * environment change reloads campaigns.
     */
    private var isSetup = false

    /**
     * Holds the package-install receiver; registerReceiver sets it on foreground and
     * unregisterReceiver clears it on background.
     */
    private var packageAddedReceiver: BroadcastReceiver? = null
    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var campaignsLoader: CampaignsLoader
    private lateinit var config: GandalfConfig

    lateinit var authManager: AuthorizationManager
        private set

    val clientId get() = config.user.id
    val limits: Limits get() = campaignProvider.limits

    /**
     * The getter returns only what was set on this instance, while the setter also persists the
     * value and passes it to campaign selection.
     */
    var referrerId: String? = null
        set(value) {
            field = value
            generalStorage.referrerId = value
            campaignProvider.referrerId = value
        }

    /**
     * The getter reads GeneralStorage, so the backing field is written but never read, and the
     * value survives restarts.
     */
    var turnOffGeoIP: Boolean = false
        get() = generalStorage.turnOffGeoIP
        set(value) {
            field = value
            // Assigning the stored value again does nothing, which avoids a token reset and a
            // reload.
            if (generalStorage.turnOffGeoIP == value) return
            generalStorage.turnOffGeoIP = value
            authManager.config.turnOffGeoIP = value
            // The auth config is updated, the token dropped and campaigns reloaded, so the new
            // setting is used from the next request onward.
            authManager.resetToken()
            update()
        }

    /**
     * Like turnOffGeoIP, the getter reads the stored value, and the setter only acts when it
     * differs from storage.
     */
    var environment: Environment = Environment.PROD
        get() = generalStorage.environment
        set(value) {
            field = value
            if (generalStorage.environment == value) return

            // One new client is shared by the auth manager, analytics tracker and campaigns
            // loader, so all three talk to the same environment.
            val client = NetworkClient(value)

            authManager.client = client
            analyticsTracker.client = client
            campaignsLoader.client = client

            generalStorage.environment = value
            authManager.resetToken()
            // Before initialSetup only the client and stored value change; the first load then
            // happens inside initialSetup.
            if (isSetup) {
                update()
            }
        }

    /**
     * The initializer sets the backing field without running the setter, so nothing reaches
     * storage until the init block assigns the stored value.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            field = value
            generalStorage.subscriptionState = value.stringValue

            campaignProvider.subscriptionStatus = value
            analyticsTracker.subscriptionStatus = value
            ltoCampaignManager.subscriptionStatus = value
        }

    /**
     * Private because it only changes internally, either from storage on start, from
     * checkInAppStatusIsActual or from saveInAppPurchase.
     */
    private var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        set(value) {
            field = value
            generalStorage.inAppStatus = value.stringValue

            campaignProvider.inAppStatus = value
            analyticsTracker.inAppStatus = value
            ltoCampaignManager.inAppStatus = value
        }

    /**
     * Unlike the other statuses, this one is not passed to the analytics tracker.
     */
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            field = value
            generalStorage.authorizationStatus = value.stringValue

            campaignProvider.authorizationStatus = value
            ltoCampaignManager.authorizationStatus = value
        }

    var isLoggingEnabled = true
        set(value) {
            field = value
            Logger.setEnabled(value)
        }

    private val featuresProvider = FeaturesProvider()
    /**
     * Lazy so it is built on first use inside init(); the other lazy components below resolve
     * their dependencies the same way, whatever their declaration order.
     */
    private val generalStorage by lazy { GeneralStorage(androidApp, androidApp.getVersionName()) }

    private val campaignsTracker: CampaignsTracker by lazy {
        CampaignsTracker(sessionCounter, sessionManager, generalStorage, CounterStorage(androidApp))
    }

    private val campaignProvider: CampaignsProvider by lazy {
        CampaignsProvider(androidApp, campaignsTracker, ltoCampaignManager, generalStorage, sessionManager)
    }

    private val campaignsStorage by lazy { CampaignsStorage(androidApp) }

    private val ltoCampaignManager: LtoCampaignManager by lazy {
        LtoCampaignManager(androidApp, sessionCounter, campaignsTracker)
    }

    private val contentProvider = ContentProvider()

    private val sessionManager: SessionManager by lazy {
        SessionManager(androidApp)
    }

    private val sessionCounter: SessionCounter by lazy {
        SessionCounter(generalStorage, sessionManager)
    }

    /**
     * Maps an event name to the parameter keys allowed for it; checkIsEventValid uses it when no
     * campaign matches an event.
     */
    private var nativeElements = mapOf<String, List<String>>()
    private var defaultProducts: List<DefaultProduct> = emptyList()

    // Runs after all properties above are initialized
    init {
        // This must come first: the status setters below write to analyticsTracker, a lateinit
        // that init() assigns, and would throw if it were unset.
        init()

        subscriptionStatus = SubscriptionState.fromValue(generalStorage.subscriptionState)
        inAppStatus = InAppStatus.fromValue(generalStorage.inAppStatus)
        authorizationStatus = AuthorizationStatus.fromValue(generalStorage.authorizationStatus)

        // Runs after the stored inAppStatus is restored so a recorded purchase can override a
        // stale stored status.
        checkInAppStatusIsActual()
        observeAppState()
    }

    fun getFeatures(): Features = featuresProvider
    fun getLimitedOffers(): List<LtoInfo> = ltoCampaignManager.getActiveOffers()

    /**
     * Both product getters filter defaultProducts, which comes from the server context or, when
     * that is empty, the bundled default.
     */
    fun getInappProducts(): List<InAppProduct> {
        return defaultProducts.filter { it.type.isInapp }.map{ InAppProduct(it.productId, it.productContext, it.type) }
    }

    fun getSubscriptionProducts(): List<Product> {
        return defaultProducts.filter { it.type == ProductType.SUBSCRIPTION }.map { Product(it.productId, it.productContext) }
    }

    private fun checkInAppStatusIsActual() {
        // For example, a stored NEVER_PURCHASED with one purchased product on record becomes
        // PURCHASED, which also updates storage and the dependent components through the setter.
        if (campaignsTracker.getPurchasedInAppProducts().isNotEmpty() && inAppStatus != InAppStatus.PURCHASED) {
            inAppStatus = InAppStatus.PURCHASED
        }
    }

    /**
     * Switches to the main thread so receiver registration and component callbacks run there.
     */
    private fun observeAppState() {
        sessionManager
            .observeActiveStateChange()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { isActive ->
                if (isActive) {
                    onAppForeground()
                } else {
                    onAppBackground()
                }
            })
    }

    private fun onAppForeground() {
        registerReceiver()

        ltoCampaignManager.onForeground()
        analyticsTracker.onForeground()
    }

    private fun onAppBackground() {
        unregisterReceiver()

        ltoCampaignManager.onBackground()
        analyticsTracker.onBackground()
    }

    /**
     * The order is update first, then sessions, then analytics and offers; a second call returns
     * at once.
     */
    fun initialSetup() {
        if (isSetup) {
            return
        }

        isSetup = true

        update()

        sessionCounter.start()
        sessionManager.start()

        analyticsTracker.setup()
        ltoCampaignManager.setup()
    }

    /**
     * Results arrive through the onCampaignsLoaded callback set in init().
     */
    fun update() {
        campaignsLoader.load()
    }

    fun getLastImpression(campaign: Campaign, event: String): Impression? {
        // When a campaign of the same type was requested before, its stored campaign, default
        // flag, event and parameters are used and the campaign and event arguments are ignored.
        val lastRequestedCampaign = campaignsTracker.getLastRequestedCampaign(campaign.type)

        return if (lastRequestedCampaign != null) {
            campaignsTracker.getLastImpression(
                lastRequestedCampaign.campaign,
                lastRequestedCampaign.isDefaultCampaign,
                lastRequestedCampaign.eventName,
                lastRequestedCampaign.parameters
            )
        } else {
            // With no earlier request, the given campaign is looked up as a non-default campaign
            // with the given event and no parameters.
            campaignsTracker.getLastImpression(campaign, false, event)
        }
    }

    fun getLastImpression(type: CampaignType, name: String, event: String, parameters: Map<String, String>? = null): Impression? {
        return campaignsTracker.getLastImpression(type, name, false, event, parameters)
    }

    fun completeOffer(campaignName: String) {
        ltoCampaignManager.completeLtoCampaign(campaignName)
    }

    fun observeLimitedOffers(): Observable<List<LtoInfo>> = ltoCampaignManager
        .getActiveOffersSubject()
        .observeOn(AndroidSchedulers.mainThread())

    fun observeCompleteOfferEvents(): Observable<LtoInfo> = ltoCampaignManager
        .getCompleteOfferSubject()
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * Checks only the product ids recorded by the tracker, both subscriptions and in-app
     * purchases.
     */
    fun hasProcessedPurchase(product: String): Boolean {
        return campaignsTracker.getAllPurchasedProducts().contains(product)
    }

    fun getContentList(groupKey: String, contentKey: String, tags: List<String> = emptyList()): List<ContentItem> {
        return contentProvider.getContentList(groupKey, contentKey, tags)
    }

    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem? {
        return contentProvider.getEarliestContent(groupKey, contentKey)
    }

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem? {
        return contentProvider.getLatestContent(groupKey, contentKey)
    }

    fun setGameMode(mode: String) {
        analyticsTracker.levelState.mode = mode
    }

    fun setGameMaxLevel(maxLevel: Int) {
        analyticsTracker.levelState.maxLevel = maxLevel
    }

    fun setGameLevel(level: Int) {
        analyticsTracker.levelState.level = level
    }

    /**
     * Returns null when nothing matches; in that case the event and parameter keys are checked
     * against nativeElements and reported if unknown.
     */
    fun campaign(event: String, params: Map<String, Any>? = null): Campaign? {
        val campaignImpression = campaignProvider.provideCampaign(event, params)

        if (campaignImpression == null) {
            checkIsEventValid(event, params?.keys)
        }

        // Serving a default campaign records its type on the user config.
        if (campaignImpression != null && campaignImpression.isDefaultCampaign) {
            onDefaultCampaignProvided(campaignImpression.campaign.type)
        }

        return campaignImpression?.campaign
    }

    fun trackAppLaunch() {
        analyticsTracker.trackAppLaunch()
    }

    fun trackCustomEvent(event: String, params: Map<String, Any>? = null) {
        analyticsTracker.trackCustomSessionEvent(event, params)
    }

    fun trackImpression(type: CampaignType, data: Map<String, Any>? = null) {
        campaignsTracker.trackImpression(type)

        when (type) {
            CampaignType.INTERSTITIAL, CampaignType.REWARDED_VIDEO, CampaignType.BANNER -> {
                // A null data map compares false against true, so it selects ADS_IMPRESSION.
                val event = if (data?.containsKey(ImpressionDataParam.AD_UNIT_ID.key) == true) {
                    CampaignEvent.APPLOVIN_ADS_IMPRESSION
                } else {
                    CampaignEvent.ADS_IMPRESSION
                }

                // Banner, interstitial and rewarded video count as ads; every other type gets the
                // plain impression event.
                trackCampaign(event, type, data = data)
            }
            else -> trackCampaign(CampaignEvent.IMPRESSION, type, data = data)
        }
    }

    fun trackImpressionFail(type: CampaignType, reason: String) {
        trackCampaign(CampaignEvent.IMPRESSION_FAIL, type, data = mapOf("reason" to reason))
    }

    fun trackClick(type: CampaignType) {
        campaignsTracker.trackClick(type)
        trackCampaign(CampaignEvent.CLICK, type)
    }

    fun trackPurchaseClick(type: CampaignType, productId: String) {
        campaignsTracker.trackProductClick(type, productId)
        trackCampaign(CampaignEvent.CLICK, type, productId)
    }

    /**
     * The price is sent as its toString form, so 4.99 becomes "4.99" and 5.0 becomes "5.0".
     */
    fun trackSubscriptionActivation(isTrial: Boolean,
                                    productId: String,
                                    price: Double,
                                    currency: String) {
        trackSubscriptionActivation(isTrial, productId, price.toString(), currency)
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        val event = if (isTrial) CampaignEvent.TRIAL_ACTIVATION else CampaignEvent.PAID_SUBSCRIPTION_ACTIVATION
        // The event is attributed to the last subscription campaign type shown, not to a type
        // passed by the caller.
        val campaignType = campaignsTracker.getLastPresentedSubscriptionCampaignType()

        // The purchase is recorded and the offer manager notified before tracking, so the event
        // goes out after both have been updated.
        campaignsTracker.trackSubscriptionPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)

        trackCampaign(event, campaignType, productId, mapOf("product_info" to ProductInfo(productId, price, currency)))
    }

    fun trackInApp(productId: String, price: Double, currency: String) {
        trackInApp(productId, price.toString(), currency)
    }

    fun trackInApp(productId: String, price: String, currency: String) {
        val campaignType = campaignsTracker.lastPresentedInAppCampaignType
        // The product the user clicked in that campaign becomes the child campaign id, so the
        // event can carry the child campaign's name.
        val productClicked = campaignsTracker.getClickedProductId(campaignType)

        trackCampaign(CampaignEvent.IN_APP, campaignType, productClicked, mapOf("product_info" to ProductInfo(productId, price, currency)))
        // Runs after tracking, so the event is sent before the in-app status turns PURCHASED.
        saveInAppPurchase(productId)
    }

    /**
     * Sends directly with the tracker's external impression, so no campaign lookup, no renaming
     * and no child campaign events take place.
     */
    fun trackExternalInApp(productId: String, price: String, currency: String) {
        analyticsTracker
            .track(
                CampaignEvent.IN_APP,
                campaignsTracker.getExternalInAppImpression(),
                mapOf("product_info" to ProductInfo(productId, price, currency))
            )

        saveInAppPurchase(productId)
    }

    /**
     * Marks the user as a buyer, records the product and lets the offer manager react to the
     * purchase.
     */
    private fun saveInAppPurchase(productId: String) {
        inAppStatus = InAppStatus.PURCHASED
        campaignsTracker.trackInAppPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
    }

    /**
     * When no campaign of this type was requested, nothing is tracked and no error is raised.
     */
    private fun trackCampaign(event: CampaignEvent,
                              campaignType: CampaignType,
                              childCampaignId: String? = null,
                              data: Map<String, Any>? = null) {
        val campaignImpression = campaignsTracker.getLastRequestedCampaign(campaignType) ?: return
        val childCampaign = campaignImpression.childCampaign(childCampaignId)
        // A matching child campaign lends its name; otherwise the parent campaign's name is used.
        val campaignName = childCampaign?.name ?: campaignImpression.campaign.name
        trackCampaignEvent(campaignImpression, event, campaignName, data)

        // For events that allow it, every child campaign of the impression is tracked as well,
        // each under its own name.
        if (event.shouldTrackChildCampaigns) {
            trackChildCampaigns(campaignImpression, event, data)
        }
    }

    private fun trackChildCampaigns(impression: CampaignImpression,
                                    event: CampaignEvent,
                                    data: Map<String, Any>? = null) {
        impression.childCampaigns?.forEach {
            trackCampaignEvent(impression, event, it.name, data)
        }
    }

    private fun trackCampaignEvent(impression: CampaignImpression,
                                   event: CampaignEvent,
                                   campaignName: String,
                                   data: Map<String, Any>? = null) {
        // The impression is looked up again with the stored request details so the latest counters
        // are sent, not the ones from request time.
        val currentImpression = campaignsTracker.getLastImpression(
            impression.campaign,
            impression.isDefaultCampaign,
            impression.eventName,
            impression.parameters
        )
        // Only the name is replaced, so a child event shares the parent's impression data.
        val trackingImpression = currentImpression.updateWithName(campaignName)
        analyticsTracker.track(event, trackingImpression, data)
    }

    private fun init() {
        val application = com.obnenor.gandalf.model.config.Application(androidApp, generalStorage, applicationName)
        // An explicit user id wins; otherwise the client id from storage-backed ClientIdProvider
        // is used.
        val resultUserId = userId ?: ClientIdProvider(generalStorage).clientId
        // Fresh install when the first installed version is the current one
        val isFreshInstall = application.firstInstalledVersion == application.version
        val user = User(resultUserId, isFreshInstall, generalStorage)
        // The environment getter reads storage, so the client targets the last chosen environment.
        val client = NetworkClient(environment)

        config = GandalfConfig(androidApp, application, user, turnOffGeoIP)
        authManager = AuthorizationManager(client, generalStorage, config, sessionCounter)

        // Restore the last context saved from the server
        campaignsStorage.getCampaignsContext()?.let {
            // The saved context takes precedence; a missing limits block becomes empty limits so
            // the default config can fill it below.
            campaignProvider.limits = it.limits ?: Limits.empty()
            campaignProvider.campaigns = it.campaigns
            ltoCampaignManager.spots = it.spots

            nativeElements = it.nativeElements
            defaultProducts = it.defaultProducts ?: emptyList()

            contentProvider.content = it.content
            featuresProvider.features = it.features
        }

        // Fill the gaps from the bundled default config
        loadDefaultContext()?.let {
            // Default campaigns, default offer content and default features are always taken from
            // the bundled config, while the other values only fill what the saved context left
            // empty.
            campaignProvider.defaultCampaigns = it.campaigns ?: emptyList()
            // For example, saved limits that are non-empty stay, while empty ones are replaced by
            // the bundled limits.
            if (campaignProvider.limits.isEmpty()) {
                campaignProvider.limits = it.limits ?: Limits.empty()
            }

            ltoCampaignManager.defaultContent = it.defaultContent ?: emptyList()
            if (ltoCampaignManager.spots.isEmpty()) {
                ltoCampaignManager.spots = it.spots
            }

            if (nativeElements.isEmpty()) {
                nativeElements = it.nativeElements
            }

            if (defaultProducts.isEmpty()) {
                defaultProducts = it.defaultProducts ?: emptyList()
            }

            // Content counts as missing only when null, unlike the list fields, which are checked
            // for emptiness.
            if (contentProvider.content == null) {
                contentProvider.content = it.content
            }

            featuresProvider.defaultFeatures = it.features
        }

        val storage = AnalyticsStorage(androidApp)
        // The tracker and loader use the same client and auth manager built above, so the
        // environment setter can later swap the client for all of them.
        analyticsTracker = AnalyticsTracker(client, authManager, storage, sessionManager)
        campaignsLoader = CampaignsLoader(client, authManager, sessionCounter, user)

        // Each load is backed up first, then replaces campaigns, spots, products, content and
        // features; limits are kept unless the new ones are present and non-empty, and native
        // elements are kept when the new map is empty.
        campaignsLoader.onCampaignsLoaded = {
            backupContext(it)

            campaignProvider.campaigns = it.campaigns
            val limits = it.limits
            if (limits != null && !limits.isEmpty()) {
                campaignProvider.limits = limits
            }
            ltoCampaignManager.spots = it.spots

            if (it.nativeElements.isNotEmpty()) {
                nativeElements = it.nativeElements
            }

            defaultProducts = it.defaultProducts ?: emptyList()

            contentProvider.content = it.content
            featuresProvider.features = it.features
        }
    }

    /**
     * A missing event key is always invalid; with parameters, every key must be listed for that
     * event.
     */
    private fun checkIsEventValid(event: String, params: Set<String>?) {
        // With {"level_end": ["level", "mode"]}, keys {"level"} pass, {"score"} fail, and null
        // keys pass only because the event exists.
        val validElements = nativeElements.containsKey(event) && if (params != null) {
            // The non-null assertion holds because the && stops evaluation when the key is
            // missing.
            nativeElements[event]!!.containsAll(params)
        } else {
            true
        }

        if (!validElements) {
            analyticsTracker.trackInvalidNativeElement(event, params)
            Logger.logError("Invalid native element found event=$event params=$params")
        }
    }

    /**
     * Returns null when the asset loader gives no text; otherwise the JSON is parsed with Gson
     * into a context.
     */
    private fun loadDefaultContext(): CampaignsContext? {
        val json = androidApp.assets.loadStringFromFile(defaultConfig)
        return json?.let { Gson().parseJsonString(it, CampaignsContext::class.java) }
    }

    /**
     * Saves on the io scheduler without blocking the caller; the result is ignored.
     */
    private fun backupContext(campaignsContext: CampaignsContext) {
        Single
            .fromCallable { campaignsStorage.save(campaignsContext) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * The user config keeps the raw values of default campaign types served, so later requests can
     * report them.
     */
    private fun onDefaultCampaignProvided(type: CampaignType) {
        config.user.addUsedDefaultCampaignType(type.rawValue)
    }

    private fun registerReceiver() {
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        // The package scheme is required; without a data scheme the filter does not match
        // ACTION_PACKAGE_ADDED intents, whose data is a package URI.
        filter.addDataScheme("package")

        packageAddedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null || intent == null) {
                    return
                }

                val uri = intent.data
                // For a URI such as package:com.example.app, the scheme-specific part is the
                // package name.
                val packageName = uri?.encodedSchemeSpecificPart

                packageName?.let {
                    Logger.log("New package added: $packageName")
                    ltoCampaignManager.onNewPackageInstall(packageName)
                }
            }
        }

        // A new receiver is built on every foreground, and the background callback unregisters it.
        androidApp.registerReceiver(packageAddedReceiver, filter)
    }

    private fun unregisterReceiver() {
        packageAddedReceiver?.let {
            try {
                androidApp.unregisterReceiver(it)
                packageAddedReceiver = null
            } catch (e: IllegalArgumentException) {
                packageAddedReceiver = null
                Logger.logError("Error while unregister receiver", e)
            }
        }
    }
}
