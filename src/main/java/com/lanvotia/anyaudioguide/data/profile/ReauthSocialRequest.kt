package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

/** `POST v1/auth/{provider}/reauth`. */
@Serializable
internal data class ReauthSocialRequest(
    val id_token: String = "",
    val access_token: String = "",
    val nonce: String = "",
    val raw_nonce: String = "",
)
