/*
 * Looks up content items in a map of groups set from outside. Every query resolves the group and
 * the content key, and a missing map, group or key gives an empty list.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.ContentGroup
import com.obnenor.gandalf.model.ContentItem

class ContentProvider {

    var content: Map<String, ContentGroup>? = null

    /**
     * The items of the group's key that carry every given tag; with no tags, all of them.
     */
    fun getContentList(groupKey: String, contentKey: String, tags: List<String>): List<ContentItem> =
        items(groupKey, contentKey).filter { it.tags.containsAll(tags) }

    /**
     * Null when there are no items; on a tie, the first item found wins.
     */
    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem? =
        items(groupKey, contentKey).minByOrNull { it.date }

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem? =
        items(groupKey, contentKey).maxByOrNull { it.date }

    private fun items(groupKey: String, contentKey: String): List<ContentItem> =
        content?.get(groupKey)?.get(contentKey).orEmpty()
}
