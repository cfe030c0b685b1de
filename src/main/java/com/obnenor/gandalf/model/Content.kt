/*
 * Gson targets for content items, native elements and default offer content, plus LtoInfo, which
 * records a running limited-time offer. Absent keys keep the defaults, so a ContentItem without
 * tags or data gets empty ones, while params and content stay null. ContentItem.date is in seconds
 * but LtoInfo.endTime is in milliseconds.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.features.StringKeyedDynamicValues
import com.google.gson.annotations.SerializedName

/**
 * date is in seconds since the epoch.
 */
data class ContentItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("date") val date: Long = 0,
    @SerializedName("tags") val tags: List<String> = emptyList(),
    @SerializedName("data") val data: StringKeyedDynamicValues = emptyMap()
)

/**
 * Content key -> its items.
 */
typealias ContentGroup = Map<String, List<ContentItem>>

/**
 * An event ("event", with its allowed parameters) or an offer spot ("spot").
 */
class NativeElement(
    @SerializedName("name") val name: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("params") val params: List<Param>? = null
) {
    /**
     * Only the parameter's name is read, and any other key of the param object is ignored.
     */
    class Param(@SerializedName("name") val name: String = "")
}

/**
 * The content an offer shows at a spot when its campaign brings none.
 */
class DefaultContentItem(
    @SerializedName("spot") val spot: String = "",
    @SerializedName("content") val content: StringKeyedDynamicValues? = null
)

/**
 * A started limited-time offer; endTime is in milliseconds since the epoch.
 */
data class LtoInfo(
    val name: String,
    val spot: String,
    val productId: String?,
    val packageName: String?,
    val endTime: Long,
    val content: StringKeyedDynamicValues?
)
