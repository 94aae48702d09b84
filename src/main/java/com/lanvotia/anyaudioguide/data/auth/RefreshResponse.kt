package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

/** `POST v1/auth/refresh` answer. */
@Serializable
internal data class RefreshResponse(
    val access_token: String,
    val refresh_token: String,
)
