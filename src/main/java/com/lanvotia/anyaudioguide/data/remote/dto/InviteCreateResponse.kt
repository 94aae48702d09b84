/*
 * Deserializable record holding an invite code plus optional expiry and sharing strings.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only code must be present; missing fields decode as null or empty strings.
 */
@Serializable
data class InviteCreateResponse(
    val code: String,
    val expires_at: String? = null,
    val share_text: String = "",
    val share_url: String = "",
)
