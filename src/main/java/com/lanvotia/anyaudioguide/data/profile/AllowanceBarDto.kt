/*
 * Serializable allowance usage figures in cents, percent and days, where any absent JSON key
 * decodes as zero.
 */
package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class AllowanceBarDto(
    val used_percent: Int = 0,
    val used_cents: Int = 0,
    val cap_cents: Int = 0,
    val resets_in_days: Int = 0,
)
