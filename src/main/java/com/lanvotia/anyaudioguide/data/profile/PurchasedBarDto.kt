/*
 * Serializable purchased-bar state; every field has a default, so kotlinx decoding accepts missing
 * keys.
 */
package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class PurchasedBarDto(
    val show: Boolean = false,
    val used_percent: Int = 0,
    val used_cents: Int = 0,
    val remaining_cents: Int = 0,
    val rolls_over: Boolean = true,
)
