/*
 * Serializable request body carrying a reset token and the new password.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val token: String,
    val new_password: String,
)
