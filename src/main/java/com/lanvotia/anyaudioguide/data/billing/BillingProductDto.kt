/*
 * Decoded billing product; no field has a default, so each must be present when decoding.
 */
package com.lanvotia.anyaudioguide.data.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingProductDto(
    val product_id: String,
    val plan: String,
    val period: String,
)
