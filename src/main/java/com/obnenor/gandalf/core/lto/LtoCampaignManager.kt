/*
 * Holds the limited-time offers in memory, restores them from SharedPreferences at construction
 * and saves them after every change. Each change, each status change and each expiry pushes the
 * current active list into a BehaviorSubject, so a new subscriber gets the latest list at once.
 * Completions go out one by one on a PublishSubject. A single timer waits for the earliest end
 * time among active offers and then refreshes the list; onBackground cancels it. spots and
 * defaultContent must be set before startOffer, because offers for unknown spots are refused.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context
import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.DefaultContentItem
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.Targeting
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Limited-time offers: started by campaigns with an lto block, kept in SharedPreferences, listed while
 * they are not completed, not expired and their targeting matches the statuses.
 */
class LtoCampaignManager(
    context: Context,
    sessionCounter: SessionCounter,
    private val tracker: CampaignsTracker
) {
    /**
     * isCompleted is the only mutable part. Completed offers stay in the list, and that is what
     * stops a campaign name from starting twice.
     */
    private class Offer(val info: LtoInfo, val targeting: Targeting?, var isCompleted: Boolean = false)

    var spots: List<String> = emptyList()
    var defaultContent: List<DefaultContentItem> = emptyList()

    /**
     * Each status setter re-emits the active list, because offer targeting depends on these
     * statuses.
     */
    var subscriptionStatus = SubscriptionState.INACTIVE
        set(value) { field = value; emitActiveOffers() }
    var inAppStatus = InAppStatus.NEVER_PURCHASED
        set(value) { field = value; emitActiveOffers() }
    var authorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) { field = value; emitActiveOffers() }

    private val prefs = context.getSharedPreferences("gandalf_lto", Context.MODE_PRIVATE)
    private val gson = Gson()
    private var offers: List<Offer> = emptyList()
    private val activeOffersSubject = BehaviorSubject.create<List<LtoInfo>>()
    private val completeOfferSubject = PublishSubject.create<LtoInfo>()
    /**
     * At most one timer runs, since scheduleExpiry and onBackground dispose the previous one.
     */
    private var expiryTimer: Disposable? = null

    init {
        // Offers are not filtered here, so completed and expired ones are restored too and still
        // block their campaign names.
        offers = prefs.getString(KEY, null)
            ?.let { gson.fromJson<List<Offer>>(it, object : TypeToken<List<Offer>>() {}.type) }.orEmpty()
    }

    /**
     * The offers were restored when the manager was made; setup emits them.
     */
    fun setup() {
        // Nothing is emitted before setup, so subscribers to the active list see no value until
        // then.
        emitActiveOffers()
    }

    /**
     * Recomputed on each call from the current time and statuses.
     */
    fun getActiveOffers(): List<LtoInfo> {
        val now = System.currentTimeMillis()
        return offers.filter { isActive(it, now) }.map { it.info }
    }

    fun getActiveOffersSubject(): Observable<List<LtoInfo>> = activeOffersSubject

    fun getCompleteOfferSubject(): Observable<LtoInfo> = completeOfferSubject

    /**
     * Once per campaign name, only for a known spot, and not when the campaign's product was bought.
     */
    fun startOffer(campaign: Campaign) {
        val lto = campaign.lto ?: return
        // The product ids of the child campaigns; the first one becomes the offer's product.
        val productIds = campaign.childCampaigns.map { it.productId }
        when {
            // An unknown spot is only logged, and no offer is added.
            lto.spot !in spots -> Logger.logError("Unknown offer spot '${lto.spot}' of '${campaign.name}'")
            // Checks all stored offers, including completed and expired ones, so a campaign name
            // starts an offer at most once.
            offers.any { it.info.name == campaign.name } -> return
            tracker.getAllPurchasedProducts().any { it in productIds } -> return
            else -> {
                // Only a destination of type application gives the offer a package name; any other
                // type leaves it null.
                val destination = (campaign as? PromoCampaign)?.destination?.takeIf { it.type == "application" }
                val info = LtoInfo(
                    campaign.name,
                    lto.spot,
                    productIds.firstOrNull(),
                    destination?.value,
                    System.currentTimeMillis() + lto.duration * 1000,
                    lto.content ?: defaultContent.firstOrNull { it.spot == lto.spot }?.content
                )
                offers = offers + Offer(info, campaign.targeting)
                save()
                emitActiveOffers()
                // Restarts the timer, because the new offer may end before the one the timer was
                // waiting for.
                scheduleExpiry()
            }
        }
    }

    fun completeLtoCampaign(name: String) = complete { it.name == name }

    fun onProductPurchase(productId: String) = complete { it.productId == productId }

    fun onNewPackageInstall(packageName: String) = complete { it.packageName == packageName }

    fun onForeground() {
        emitActiveOffers()
        scheduleExpiry()
    }

    fun onBackground() {
        expiryTimer?.dispose()
        expiryTimer = null
    }

    /**
     * Only active offers can be completed, so a matching offer that has expired stays uncompleted
     * and nothing is emitted for it.
     */
    private fun complete(predicate: (LtoInfo) -> Boolean) {
        val now = System.currentTimeMillis()
        val completed = offers.filter { isActive(it, now) && predicate(it.info) }
        if (completed.isEmpty()) return

        // The offers are marked and saved before subscribers are notified, so a subscriber that
        // calls getActiveOffers already sees them gone.
        completed.forEach { it.isCompleted = true }
        save()
        completed.forEach { completeOfferSubject.onNext(it.info) }
        emitActiveOffers()
    }

    /**
     * An offer without targeting matches any status.
     */
    private fun isActive(offer: Offer, now: Long) = !offer.isCompleted && offer.info.endTime > now &&
        offer.targeting?.matches(subscriptionStatus, inAppStatus, authorizationStatus) ?: true

    /**
     * Emits the list again when the next active offer ends.
     */
    private fun scheduleExpiry() {
        expiryTimer?.dispose()
        val now = System.currentTimeMillis()
        // With no active offer, no timer is set.
        val nextEnd = offers.filter { isActive(it, now) }.minOfOrNull { it.info.endTime } ?: return
        // For example, an endTime 10 s away fires after 10000 ms; the callback re-emits the list
        // and then schedules the next end.
        expiryTimer = Observable.timer(nextEnd - now, TimeUnit.MILLISECONDS).subscribe {
            emitActiveOffers()
            scheduleExpiry()
        }
    }

    private fun emitActiveOffers() {
        activeOffersSubject.onNext(getActiveOffers())
    }

    private fun save() {
        prefs.edit().putString(KEY, gson.toJson(offers)).apply()
    }

    private companion object {
        const val KEY = "offers"
    }
}
