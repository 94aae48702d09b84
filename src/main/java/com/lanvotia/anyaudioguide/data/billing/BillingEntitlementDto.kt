/*
 * Decoded billing entitlement; defaults fill absent fields, so an empty payload yields plan FREE
 * and status none.
 */
package com.lanvotia.anyaudioguide.data.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingEntitlementDto(
    val plan: String = "FREE",
    val product_id: String = "",
    val status: String = "none",
    val expires_at: String? = null,
)
