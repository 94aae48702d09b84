/*
 * Serializable request body carrying a single verification token string.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyEmailRequest(
    val token: String
)
