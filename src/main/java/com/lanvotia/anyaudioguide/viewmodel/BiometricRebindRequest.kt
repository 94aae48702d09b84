package com.lanvotia.anyaudioguide.viewmodel

/** Credentials waiting to be stored again under a new biometric cipher. */
data class BiometricRebindRequest(
    val email: String,
    val password: String,
)
