/*
 * Serializable verification reply; each field defaults to null, so missing JSON keys still decode.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyEmailResponse(
    val status: String? = null,
    val user: AuthUserDto? = null,
    val access_token: String? = null,
    val refresh_token: String? = null
)
