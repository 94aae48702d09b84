package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys as they stand, so renaming one changes the wire format. Only id
 * and email are required; any other key missing from the payload decodes to its default, such as
 * plan "FREE" or null for home and avatar fields, rather than failing. Budget amounts are whole
 * cents.
 */
@Serializable
data class MeDto(
    val id: Long,
    val email: String,
    val display_name: String = "",
    val preferred_language: String = "en",
    val about: String = "",
    val home_label: String = "",
    val home_place_id: String? = null,
    val home_lat: Double? = null,
    val home_lon: Double? = null,
    // Avatar URL and its public id; null when no avatar is set.
    val avatar_url: String? = null,
    val avatar_public_id: String? = null,
    val marketing_opt_in: Boolean = false,
    val product_improvement_opt_in: Boolean = false,
    val analytics_opt_in: Boolean = false,
    val guide_may_use_name: Boolean = true,
    val plan: String = "FREE",
    val xp_total: Int = 0,
    val tier: String = "WAYFARER",
    val interests: List<String> = emptyList(),
    val daily_budget_cents: Int = 0,
    val spent_today_cents: Int = 0,
    val is_admin: Boolean = false,
    val role: String = "user",
    // Whether each sign-in provider is linked to the account.
    val google_linked: Boolean = false,
    val apple_linked: Boolean = false,
    val facebook_linked: Boolean = false,
    val microsoft_linked: Boolean = false,
    // Signup review state; "none" when no review applies.
    val signup_review: String = "none",
    // Account pause state; `pause_ends_at` is null when no end is set.
    val paused: Boolean = false,
    val pause_ends_at: String? = null,
    // Whether the account can be paused now; `pause_available_at` tells
    // when it becomes available otherwise.
    val pause_available: Boolean = true,
    val pause_available_at: String? = null,
    // The currently active trip; null when no trip is active.
    val active_trip_id: Long? = null,
)
