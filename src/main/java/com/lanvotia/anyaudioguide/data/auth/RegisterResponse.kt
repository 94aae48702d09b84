/*
 * Decodes the register reply, with property names spelled exactly as the JSON keys.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply that omits a key still decodes.
 */
@Serializable
internal data class RegisterResponse(
    val needs_verification: Boolean = false,
    val email: String? = null,
    val user: AuthUserDto? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val verify_wait_ticket: String? = null,
    val verify_email_sent: Boolean = true,
    val signup_review: String = "none",
)
