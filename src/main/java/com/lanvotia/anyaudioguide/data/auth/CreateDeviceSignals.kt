package com.lanvotia.anyaudioguide.data.auth

/**
 * On-device signals for account creation: install UUID and Android ID.
 */
data class CreateDeviceSignals(
    val installId: String,
    val androidId: String,
)
