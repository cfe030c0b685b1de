/*
 * Gson targets for one campaign of the config and its nested parts. A campaign's Targeting decides
 * whether it may be served, and its CreativeModel is turned into a Creative for display. Absent
 * keys keep the Kotlin defaults, so strings come out empty, numbers zero and optional parts null
 * instead of failing to parse. The statuses and the referrer are checked by separate methods.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.features.StringKeyedDynamicValues
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CreativeBackground
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.google.gson.annotations.SerializedName

/**
 * One campaign of the config JSON. Every field has a default, so Gson keeps it when the key is absent.
 */
class CampaignModel(
    @SerializedName("name") val name: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("event") val event: String = "",
    @SerializedName("targeting") val targeting: Targeting? = null,
    @SerializedName("creative") val creative: CreativeModel? = null,
    @SerializedName("products") val products: List<NestedCampaign>? = null,
    @SerializedName("splash") val splash: SplashModel? = null,
    @SerializedName("destination") val destination: PromoDestination? = null,
    @SerializedName("lto") val lto: LtoModel? = null
)

/**
 * An absent list or referrer matches everything; a list matches when it holds the status's string value.
 */
class Targeting(
    @SerializedName("subscription_status") val subscriptionStatus: List<String>? = null,
    @SerializedName("inapp_status") val inAppStatus: List<String>? = null,
    @SerializedName("authorization_status") val authorizationStatus: List<String>? = null,
    @SerializedName("referrer") val referrer: String? = null
) {
    /**
     * The elvis binds tighter than &&, so each list is tested on its own and a null list counts as
     * true. Example: subscriptionStatus ["active"] with INACTIVE gives false whatever the others
     * hold, and an empty list matches no status at all.
     */
    fun matches(subscription: SubscriptionState, inApp: InAppStatus, authorization: AuthorizationStatus): Boolean =
        subscriptionStatus?.contains(subscription.stringValue) ?: true &&
            inAppStatus?.contains(inApp.stringValue) ?: true &&
            authorizationStatus?.contains(authorization.stringValue) ?: true

    /**
     * A set referrer needs an exact, case-sensitive match, so "ads" matches only "ads" and a null
     * referrerId fails it.
     */
    fun matchesReferrer(referrerId: String?): Boolean = referrer == null || referrer == referrerId
}

class CreativeModel(
    @SerializedName("type") val type: String = "image",
    @SerializedName("screen_id") val screenId: String = "",
    @SerializedName("attributes") val attributes: StringKeyedDynamicValues = emptyMap(),
    @SerializedName("portrait") val portrait: String? = null,
    @SerializedName("landscape") val landscape: String? = null,
    @SerializedName("show_button_timeout") val showButtonTimeout: Float = 0f,
    @SerializedName("background") val background: CreativeBackground? = null
) {
    /**
     * Only the exact type "custom" yields a CustomCreative, and screenId is used only there.
     * "image", an absent key or any unknown type yields an ImageCreative.
     */
    fun toCreative(): Creative =
        if (type == "custom") CustomCreative(screenId, attributes)
        else ImageCreative(attributes, showButtonTimeout, portrait, landscape, background)
}

/**
 * An absent splash key leaves CampaignModel.splash null rather than a zeroed SplashModel.
 */
class SplashModel(
    @SerializedName("time") val time: Double = 0.0,
    @SerializedName("timeout") val timeout: Double = 0.0,
    @SerializedName("forced") val isForced: Boolean = false
)

/**
 * type is "application" (value: a package name) or "link" (value: a URL).
 */
class PromoDestination(
    @SerializedName("type") val type: String = "",
    @SerializedName("value") val value: String = ""
)

/**
 * duration is in seconds.
 */
class LtoModel(
    @SerializedName("spot") val spot: String = "",
    @SerializedName("duration") val duration: Long = 0,
    @SerializedName("content") val content: StringKeyedDynamicValues? = null
)

/**
 * A child (product) campaign.
 */
class NestedCampaign(
    @SerializedName("name") val name: String = "",
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("product_context") val productContext: StringKeyedDynamicValues? = null,
    @SerializedName("type") val type: ProductType? = null
)
