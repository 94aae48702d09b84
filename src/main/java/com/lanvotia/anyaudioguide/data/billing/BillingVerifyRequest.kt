/*
 * Serializable body holding product_id, purchase_token and an optional order_id, sent under those
 * exact keys.
 */
package com.lanvotia.anyaudioguide.data.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingVerifyRequest(
    val product_id: String,
    val purchase_token: String,
    val order_id: String = "",
)
