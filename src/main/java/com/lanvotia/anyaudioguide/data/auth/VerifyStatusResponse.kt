/*
 * Holds a decodable verification status: the snake_case property names are the serialized keys,
 * and any key left out takes its default.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyStatusResponse(
    val verified: Boolean = false,
    val mail_status: String? = null,
    val mail_hint: String? = null,
    val signup_review: String = "none",
)
