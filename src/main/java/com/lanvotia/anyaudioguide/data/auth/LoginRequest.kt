/*
 * Serializable email and password pair; both fields are required, with no defaults.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequest(
    val email: String,
    val password: String,
)
