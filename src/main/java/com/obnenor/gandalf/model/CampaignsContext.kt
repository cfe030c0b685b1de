/*
 * Holds a Gson-deserialized campaigns payload and derives views from it in getters that recompute
 * on every access.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.features.StringKeyedDynamicValues
import com.google.gson.annotations.SerializedName

class CampaignsContext {

    @SerializedName("campaigns")
    var campaignModels: List<CampaignModel>? = null

    @SerializedName("content")
    var content: Map<String, ContentGroup> = emptyMap()

    @SerializedName("default_content")
    var defaultContent: List<DefaultContentItem>? = null

    @SerializedName("product_ids")
    var defaultProducts: List<DefaultProduct>? = null

    @SerializedName("limits")
    var limits: Limits? = null

    @SerializedName("native_elements")
    var elementModels: List<NativeElement>? = null

    @SerializedName("app_features")
    var features: StringKeyedDynamicValues? = null


    /**
     * Builds new Campaign objects on each read, and is null when the campaigns field was absent.
     */
    val campaigns: List<Campaign>?
        get() = campaignModels?.map { Campaign.createFromModel(it) }

    /**
     * Maps each element name to its parameter names; with duplicate names, associate keeps the
     * last element.
     */
    val nativeElements: Map<String, List<String>>
        get() = elementModels?.associate { it.name to (it.params?.map { p -> p.name } ?: emptyList()) } ?: emptyMap()

    /**
     * Only elements whose type equals "spot" exactly are listed.
     */
    val spots: List<String>
        get() = elementModels?.filter { it.type == "spot" }?.let { it.map { p -> p.name } } ?: emptyList()

}
