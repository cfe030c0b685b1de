/*
 * Turns a creative into a flat data class for the plugin layer, with the attributes passed through
 * getJsonString. The companion's from picks the fields by the creative's runtime type.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.plugin.getJsonString

data class GDFCampaignScreen(
        val type: ScreenType,
        val screenId: String,
        val attributes: String,
        val buttonCloseTimeout: Float = 0f,
        val portraitUrl: String = "",
        val landscapeUrl: String = "",
        val bgColor: String = "",
        val bgOpacity: Int = DEFAULT_BG_OPACITY,
        val bgBlurred: Boolean = false
) {

    companion object {
        private const val DEFAULT_BG_OPACITY = 100

        fun from(creative: Creative): GDFCampaignScreen {
            return when (creative) {
                is CustomCreative -> {
                    // Custom screens carry only their id and attributes, and every image and
                    // background field keeps its default.
                    GDFCampaignScreen(ScreenType.Custom, creative.screenId, getJsonString(creative.attributes))
                }
                is ImageCreative -> {
                    // Each missing image or background value falls back to an empty string,
                    // DEFAULT_BG_OPACITY (100) or false, so no field ends up null.
                    GDFCampaignScreen(ScreenType.Creative, "", getJsonString(creative.attributes),
                            creative.showButtonTimeout,
                            creative.portrait ?: "",
                            creative.landscape ?: "",
                            creative.background?.color ?: "",
                            creative.background?.opacity ?: DEFAULT_BG_OPACITY,
                            creative.background?.isBlurred ?: false
                    )
                }
                else -> {
                    // Any other creative type becomes a Creative screen with no id and an empty
                    // JSON object as its attributes.
                    GDFCampaignScreen(ScreenType.Creative, screenId = "", attributes = "{}")
                }
            }
        }
    }

}
