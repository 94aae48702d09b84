package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

/**
 * Request body for updating the current user's profile. All fields are optional
 * and default to null.
 */
@Serializable
data class PatchMeRequest(
    val display_name: String? = null,
    val preferred_language: String? = null,
    val about: String? = null,
    val home_label: String? = null,
    val home_place_id: String? = null,
    val home_lat: Double? = null,
    val home_lon: Double? = null,
    val clear_home: Boolean? = null,
    val marketing_opt_in: Boolean? = null,
    val product_improvement_opt_in: Boolean? = null,
    val analytics_opt_in: Boolean? = null,
    val guide_may_use_name: Boolean? = null,
    val interests: List<String>? = null,
)
