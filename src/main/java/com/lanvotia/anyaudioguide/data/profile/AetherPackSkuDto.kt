/*
 * Serializable pack entry; absent fields decode to their defaults, empty or zero.
 */
package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class AetherPackSkuDto(
    val product_id: String = "",
    val units: Int = 0,
    val credit_cents: Int = 0,
    val price_cents_eur: Int = 0,
)
