/*
 * Immutable snapshot of the subscription screen; its defaults describe a FREE plan with no
 * products or prices, not loading, and no message or error.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.billing.BillingProductDto

data class SubscriptionUiState(
    val plan: String = "FREE",
    val products: List<BillingProductDto> = emptyList(),
    /** Play Store prices. */
    val prices: Map<String, String> = emptyMap(),
    val devAccept: Boolean = false,
    val loading: Boolean = false,
    val info: String? = null,
    val error: String? = null,
)
