/*
 * Decoded error body; absent fields become an empty error and a null email.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyEmailErrorBody(
    val error: String = "",
    val email: String? = null,
)
