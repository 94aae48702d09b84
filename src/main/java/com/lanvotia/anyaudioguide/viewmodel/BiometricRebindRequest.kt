package com.lanvotia.anyaudioguide.viewmodel

/** Credentials waiting to be saved again under biometrics after the password or email changed. */
data class BiometricRebindRequest(
    val email: String,
    val password: String,
)
