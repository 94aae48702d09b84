/*
 * Unannotated holder pairing a required status with optional detail text.
 */
package com.lanvotia.anyaudioguide.data.auth

data class VerifyMailDelivery(
    val status: String,
    val detail: String? = null
)
