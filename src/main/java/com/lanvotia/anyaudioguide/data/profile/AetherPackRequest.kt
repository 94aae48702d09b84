/*
 * Serializable purchase payload; order_id defaults to empty when not supplied.
 */
package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class AetherPackRequest(
    val product_id: String,
    val purchase_token: String,
    val order_id: String = "",
)
