/*
 * Turns a parsed CampaignModel into a Campaign subclass chosen by its type string. Type-specific
 * parts go to the subclass constructors. The fields every campaign shares (event, targeting, lto
 * and the product models as child campaigns) are set afterwards on the built object. Those shared
 * fields are internal vars with defaults, so a campaign built directly has an empty event and no
 * targeting.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.PopupSplash
import com.google.gson.JsonParseException

open class Campaign(val name: String, val type: CampaignType) {

    internal var event: String = ""
    internal var targeting: Targeting? = null
    internal var lto: LtoModel? = null
    /**
     * Filled from the model's products for every type, including banner and promo campaigns.
     */
    internal var childCampaigns: List<NestedCampaign> = emptyList()

    companion object {
        /**
         * Throws JsonParseException for a type that is not a CampaignType raw value.
         */
        fun createFromModel(model: CampaignModel): Campaign {
            val type = CampaignType.fromValue(model.type)
                ?: throw JsonParseException("Unknown campaign type '${model.type}' of '${model.name}'")
            val products = model.products.orEmpty()
            // lazy, so the creative is built only for types that use it; interstitial, banner and
            // rewarded video never build one.
            val creative by lazy { (model.creative ?: CreativeModel()).toCreative() }

            val campaign = when (type) {
                CampaignType.INTERSTITIAL -> InterstitialCampaign(
                    model.name, model.splash?.let { PopupSplash(it.time, it.timeout, it.isForced) }
                )
                CampaignType.BANNER -> BannerCampaign(model.name)
                // Only the first product is used; with no products, the product is null.
                CampaignType.SUBSCRIPTION -> SubscriptionCampaign(
                    model.name, creative, products.firstOrNull()?.let { Product.createFrom(it) }
                )
                CampaignType.MULTI_SUBSCRIPTION -> MultiSubscriptionCampaign(
                    model.name, creative, products.map { Product.createFrom(it) }
                )
                CampaignType.IN_APP -> InAppCampaign(model.name, creative, products.map {
                    // A missing context becomes an empty map, and a missing type becomes
                    // NON_CONSUMABLE.
                    InAppProduct(it.productId, it.productContext ?: emptyMap(), it.type ?: ProductType.NON_CONSUMABLE)
                })
                CampaignType.CROSS_PROMO, CampaignType.EXTERNAL -> PromoCampaign(model.name, type, creative, model.destination)
                // Rewarded video has no subclass and is built as a plain Campaign.
                CampaignType.REWARDED_VIDEO -> Campaign(model.name, type)
            }

            return campaign.apply {
                event = model.event
                targeting = model.targeting
                lto = model.lto
                childCampaigns = products
            }
        }
    }
}

class InterstitialCampaign internal constructor(name: String, internal val splash: PopupSplash?) : Campaign(name, CampaignType.INTERSTITIAL)

class BannerCampaign(name: String) : Campaign(name, CampaignType.BANNER)

class SubscriptionCampaign(name: String, val creative: Creative, val product: Product?) :
    Campaign(name, CampaignType.SUBSCRIPTION)

class MultiSubscriptionCampaign(name: String, val creative: Creative, val products: List<Product>) :
    Campaign(name, CampaignType.MULTI_SUBSCRIPTION)

class InAppCampaign(name: String, val creative: Creative, val products: List<InAppProduct>) :
    Campaign(name, CampaignType.IN_APP)

/**
 * A cross-promo or external campaign.
 */
class PromoCampaign(name: String, type: CampaignType, val creative: Creative, val destination: PromoDestination?) :
    Campaign(name, type)
