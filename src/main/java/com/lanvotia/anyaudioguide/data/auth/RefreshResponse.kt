package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

/** Body of `POST /v1/auth/refresh`: the new token pair; names match the JSON keys. */
@Serializable
internal data class RefreshResponse(
    val access_token: String,
    val refresh_token: String,
)
