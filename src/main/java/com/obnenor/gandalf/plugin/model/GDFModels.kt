/*
 * Flattens content items and limits into values for Unity. An item's data map goes out as a JSON
 * string through getJsonString, and the limits keep their nulls.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.plugin.getJsonString

/**
 * A content item for Unity: data as a JSON string.
 */
data class GDFContentItem(val id: String, val date: Long, val tags: List<String>, val data: String)

fun ContentItem.getMapToGDFContent(): GDFContentItem = GDFContentItem(id, date, tags, getJsonString(data))

data class GDFLimits(val sessionImpressions: Int?, val interstitialInterval: Int?)

fun getMapToGDFLimits(limits: Limits): GDFLimits = GDFLimits(limits.sessionImpressions, limits.interstitialInterval)
