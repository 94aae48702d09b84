package com.lanvotia.anyaudioguide.data.auth

/** Result of a Credential Manager Google sign-in. */
data class GoogleIdTokenResult(
    val idToken: String,
    val nonce: String,
)
