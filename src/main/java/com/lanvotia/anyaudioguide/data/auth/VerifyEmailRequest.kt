package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

/**
 * JSON body with a single key, token, named after the property.
 */
@Serializable
private data class VerifyEmailRequest(
    val token: String
)
