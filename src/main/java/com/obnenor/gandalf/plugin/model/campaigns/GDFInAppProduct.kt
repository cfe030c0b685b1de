/*
 * Copies an InAppProduct into a plugin-facing data class, turning isConsumable into the numeric
 * value of GDFProductType.Consumable or NonConsumable.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.InAppProduct

data class GDFInAppProduct(
        val productId: String,
        val productContext: Map<String, Any?>,
        val productType: Int
) {
    companion object {
        fun from(product: InAppProduct): GDFInAppProduct {
            return GDFInAppProduct(
                    product.productId,
                    product.productContext,
                    if (product.isConsumable) GDFProductType.Consumable.value else GDFProductType.NonConsumable.value)
        }
    }

}
