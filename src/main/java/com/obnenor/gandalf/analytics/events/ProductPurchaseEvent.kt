/*
 * Describes one product purchase as a Gson-serializable record that joins the campaign impression
 * that showed the product, the product's id, price and currency, the caller's subscription and
 * in-app status strings, and the player's level state. The companion's create builds it from those
 * inputs, and the timestamp is filled in when the object is constructed.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.analytics.model.LevelStateInfo
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.utils.extensions.getCurrentTimeIntervalMillis
import com.google.gson.annotations.SerializedName

data class ProductPurchaseEvent(
    @SerializedName("campaignName")
    val campaignName: String,

    @SerializedName("impressionNumber")
    val impressionNumber: Int,

    @SerializedName("sessionImpressionNumber")
    val sessionImpressionNumber: Int,

    @SerializedName("campaignTypeImpressionNumber")
    val campaignTypeImpressionNumber: Int,

    @SerializedName("campaignTypeSessionImpressionNumber")
    val campaignTypeSessionImpressionNumber: Int,

    @SerializedName("eventName")
    val eventName: String,

    @SerializedName("eventNumber")
    val eventNumber: Int,

    @SerializedName("sessionEventNumber")
    val sessionEventNumber: Int,

    @SerializedName("sessionNumber")
    val sessionNumber: Int,

    @SerializedName("isDefaultConfig")
    val isDefault: Boolean,

    @SerializedName("product_id")
    val productId: String,

    @SerializedName("price")
    val price: String,

    @SerializedName("currency")
    val currency: String,

    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,

    @SerializedName("inAppStatus")
    val inAppStatus: String,

    @SerializedName("timestamp")
    val timestamp: Double = getCurrentTimeIntervalMillis(),

    @SerializedName("mode")
    val mode: String?,

    @SerializedName("maxLevel")
    val maxLevel: Int?,

    @SerializedName("level")
    val level: Int?
) {
    companion object {
        const val PRODUCT_INFO = "product_info"

        /**
         * Copies the impression's names, counters and default-config flag field for field, the
         * product's id, price and currency, and the level state's mode, maxLevel and level, which
         * may be null. Timestamp is not passed, so it is taken when create runs.
         */
        fun create(
            impression: Impression,
            product: ProductInfo,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo
        ) = ProductPurchaseEvent(
            campaignName = impression.campaignName,
            impressionNumber = impression.impressionNumber,
            sessionImpressionNumber = impression.sessionImpressionNumber,
            campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
            campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
            eventName = impression.eventName,
            eventNumber = impression.eventNumber,
            sessionEventNumber = impression.sessionEventNumber,
            sessionNumber = impression.sessionNumber,
            isDefault = impression.isDefaultConfig,
            productId = product.productId,
            price = product.price,
            currency = product.currency,
            subscriptionStatus = subscription,
            inAppStatus = inApp,
            mode = levelState.mode,
            maxLevel = levelState.maxLevel,
            level = levelState.level
        )
    }
}
