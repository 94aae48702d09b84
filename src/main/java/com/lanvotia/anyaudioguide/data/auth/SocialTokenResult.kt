package com.lanvotia.anyaudioguide.data.auth

/** Tokens returned from a social provider sign-in. */
data class SocialTokenResult(
    val idToken: String = "",
    val accessToken: String = "",
    val nonce: String = ""
)
