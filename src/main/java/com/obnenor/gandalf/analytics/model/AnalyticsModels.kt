/*
 * Plain data types used when analytics events are built: keys of impression data, product details
 * and the game's level state.
 */
package com.obnenor.gandalf.analytics.model

/**
 * Keys of the data an ad impression is tracked with.
 */
enum class ImpressionDataParam(val key: String) {
    AD_UNIT_ID("ad_unit_id")
}

data class ProductInfo(val productId: String, val price: String, val currency: String)

/**
 * The game's level state, sent with the events that carry it.
 */
data class LevelStateInfo(var mode: String? = null, var maxLevel: Int? = null, var level: Int? = null)
