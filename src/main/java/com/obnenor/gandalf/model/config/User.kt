/*
 * Exposes the user's id, whether the install is fresh, and the set of default campaign types
 * already served, which is kept in GeneralStorage.
 */
package com.obnenor.gandalf.model.config

import com.obnenor.gandalf.core.GeneralStorage

class User(val id: String, val isFreshInstall: Boolean, private val generalStorage: GeneralStorage) {

    /**
     * The raw types of the campaign types that were served from the bundled default campaigns.
     */
    val usedDefaultCampaignTypes: Set<String> get() = generalStorage.usedDefaultCampaignTypes

    fun addUsedDefaultCampaignType(type: String) {
        // Stores a new set holding the old types plus this one, so adding a type that is already
        // present leaves the set unchanged.
        generalStorage.usedDefaultCampaignTypes = generalStorage.usedDefaultCampaignTypes + type
    }
}
