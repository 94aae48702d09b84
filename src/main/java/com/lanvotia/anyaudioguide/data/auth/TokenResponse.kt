/*
 * Decoded user and token pair; an absent restore flag or review status defaults to false or
 * "none".
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenResponse(
    val user: AuthUserDto,
    val access_token: String,
    val refresh_token: String,
    val account_restored: Boolean = false,
    val signup_review: String = "none"
)
