package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

/**
 * Auth user payload.
 */
@Serializable
internal data class AuthUserDto(
    val id: Long,
    val email: String,
    val display_name: String = "",
    val is_admin: Boolean = false,
    val role: String = "user",
)
