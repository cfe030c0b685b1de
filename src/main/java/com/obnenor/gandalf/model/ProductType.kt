/*
 * Product kinds and the default products the config lists. The enum's JSON names come from its
 * SerializedName values, and InAppProduct adds its kind to a Product.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.features.StringKeyedDynamicValues
import com.google.gson.annotations.SerializedName

enum class ProductType {
    @SerializedName("subscription") SUBSCRIPTION,
    @SerializedName("consumable") CONSUMABLE,
    @SerializedName("non_consumable") NON_CONSUMABLE;

    /**
     * Consumable and non-consumable both count as in-app; only SUBSCRIPTION does not.
     */
    val isInapp: Boolean get() = this != SUBSCRIPTION
}

/**
 * One entry of the config's product_ids.
 */
class DefaultProduct(
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("product_context") val productContext: StringKeyedDynamicValues = emptyMap(),
    @SerializedName("type") val type: ProductType = ProductType.SUBSCRIPTION
)

class InAppProduct(productId: String, productContext: StringKeyedDynamicValues, val type: ProductType) :
    Product(productId, productContext) {
    /**
     * True only for CONSUMABLE, so a NON_CONSUMABLE product is in-app but not consumable.
     */
    val isConsumable: Boolean get() = type == ProductType.CONSUMABLE
}
