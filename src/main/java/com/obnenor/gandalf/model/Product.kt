/*
 * Pairs a product id with its dynamic context map; createFrom substitutes an empty map for a null
 * context, and parsedContext hands the map to parsedObject.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.features.StringKeyedDynamicValues
import com.obnenor.gandalf.features.parsedObject

open class Product(val productId: String, val productContext: StringKeyedDynamicValues) {

    companion object {
        internal fun createFrom(campaign: NestedCampaign): Product =
            Product(campaign.productId, campaign.productContext ?: emptyMap())
    }

    fun <T> parsedContext(classOfT: Class<T>): T? {
        return parsedObject(productContext, classOfT)
    }
}
