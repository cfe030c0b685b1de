package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.features.StringKeyedDynamicValues
import com.google.gson.annotations.SerializedName

/**
 * What a campaign's screen shows.
 */
abstract class Creative

/**
 * A screen that the app draws itself, named by screenId.
 */
class CustomCreative(val screenId: String, val attributes: StringKeyedDynamicValues) : Creative()

/**
 * Portrait and landscape images; the close button shows after showButtonTimeout seconds.
 */
class ImageCreative(
    val attributes: StringKeyedDynamicValues,
    val showButtonTimeout: Float,
    val portrait: String?,
    val landscape: String?,
    val background: CreativeBackground?
) : Creative()

/**
 * opacity in percent.
 */
class CreativeBackground(
    @SerializedName("color") val color: String? = null,
    @SerializedName("opacity") val opacity: Int? = null,
    @SerializedName("blurred") val isBlurred: Boolean? = null
)

/**
 * What an interstitial shows before the ad.
 */
internal abstract class Splashscreen
