package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The token pair of a login answer; either may be missing. */
@Serializable
internal data class AuthTokensDto(
    @SerialName("access_token") val access: String? = null,
    @SerialName("refresh_token") val refresh: String? = null,
)
