/*
 * Describes a plan allowance for serialization, grouping plan, reset and lock fields with a
 * regular bar, a purchased bar and pack SKUs.
 */
package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any absent key with it; the
 * snake_case property names serve as the serialized keys unchanged.
 */
@Serializable
data class AllowanceDto(
    val plan: String = "FREE",
    val plan_label: String = "Explorer Free",
    val aether_included: Int = 1,
    val can_upgrade: Boolean = true,
    val can_buy_pack: Boolean = true,
    val period_start: String = "",
    val reset_at: String = "",
    val resets_in_days: Int = 0,
    val alert_gates: List<String> = emptyList(),
    val locked: Boolean = false,
    val pack_skus: List<AetherPackSkuDto> = emptyList(),
    val dev_accept: Boolean = false,
    val regular: AllowanceBarDto = AllowanceBarDto(),
    val purchased: PurchasedBarDto = PurchasedBarDto(),
    val visible_used_percent: Int = 0,
)
