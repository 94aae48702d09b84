package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.billing.BillingProductDto

/**
 * The defaults describe a free plan with nothing loaded, no pending work and no message.
 */
data class SubscriptionUiState(
    val plan: String = "FREE",
    val products: List<BillingProductDto> = emptyList(),
    /** Play Store prices. */
    val playPrices: Map<String, String> = emptyMap(),
    val devAccept: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
