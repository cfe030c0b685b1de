/*
 * Builds the plain data classes in which campaigns are handed to Unity. Each from copies the
 * campaign's name and parts, turning the campaign type into its GDFCampaignType number and the
 * creative into a GDFCampaignScreen. Destinations are matched by name to GDFDestinationType.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.Product
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

enum class ScreenType { Custom, Creative }

enum class GDFProductType(val value: Int) { Consumable(0), NonConsumable(1) }

/**
 * Entries are matched against the config's destination type ignoring case, so "application" and
 * "link" map here.
 */
enum class GDFDestinationType { Application, Link }

data class GDFCampaign(val name: String, val type: Int) {
    companion object {
        /**
         * type is the Unity number, e.g. a banner campaign gets 2.
         */
        fun from(campaign: Campaign) = GDFCampaign(campaign.name, GDFCampaignType.from(campaign.type).value)
    }
}

/**
 * Splash times in seconds; all null when the campaign has no splash.
 */
data class GDFInterstitialCampaign(val name: String, val splashTime: Double?, val splashTimeout: Double?, val isSplashForced: Boolean?) {
    companion object {
        fun from(campaign: InterstitialCampaign) =
            GDFInterstitialCampaign(campaign.name, campaign.splash?.time, campaign.splash?.timeout, campaign.splash?.isForced)
    }
}

data class GDFBannerCampaign(val name: String) {
    companion object {
        fun from(campaign: BannerCampaign) = GDFBannerCampaign(campaign.name)
    }
}

data class GDFSubscriptionCampaign(val name: String, val screen: GDFCampaignScreen, val product: Product?) {
    companion object {
        /**
         * product stays null when the campaign has none.
         */
        fun from(campaign: SubscriptionCampaign) =
            GDFSubscriptionCampaign(campaign.name, GDFCampaignScreen.from(campaign.creative), campaign.product)
    }
}

data class GDFMultiSubscriptionCampaign(val name: String, val screen: GDFCampaignScreen, val products: List<Product>) {
    companion object {
        fun from(campaign: MultiSubscriptionCampaign) =
            GDFMultiSubscriptionCampaign(campaign.name, GDFCampaignScreen.from(campaign.creative), campaign.products)
    }
}

data class GDFInAppCampaign(val name: String, val screen: GDFCampaignScreen, val products: List<GDFInAppProduct>) {
    companion object {
        /**
         * Each product goes through GDFInAppProduct.from, keeping the campaign's product order.
         */
        fun from(campaign: InAppCampaign) = GDFInAppCampaign(
            campaign.name, GDFCampaignScreen.from(campaign.creative), campaign.products.map { GDFInAppProduct.from(it) }
        )
    }
}

data class GDFPromoCampaign(val name: String, val type: Int, val screen: GDFCampaignScreen, val destination: GDFPromoDestination?) {
    companion object {
        /**
         * As with GDFCampaign, type is the Unity number, e.g. CROSS_PROMO gives 6 and EXTERNAL
         * gives 7.
         */
        fun from(campaign: PromoCampaign) = GDFPromoCampaign(
            campaign.name, GDFCampaignType.from(campaign.type).value, GDFCampaignScreen.from(campaign.creative),
            GDFPromoDestination.from(campaign)
        )
    }
}

data class GDFPromoDestination(val type: GDFDestinationType, val value: String) {
    companion object {
        /**
         * Null when the campaign has no destination or one of an unknown type.
         */
        fun from(campaign: PromoCampaign): GDFPromoDestination? = campaign.destination?.let { destination ->
            GDFDestinationType.values().firstOrNull { it.name.equals(destination.type, ignoreCase = true) }
                ?.let { GDFPromoDestination(it, destination.value) }
        }
    }
}
