/*
 * Carries the same four fields and defaults in camelCase, without serialization, and is public
 * rather than module-internal.
 */
package com.lanvotia.anyaudioguide.data.auth

data class VerifyStatusSnapshot(
    val verified: Boolean = false,
    val mailStatus: String? = null,
    val mailHint: String? = null,
    val signupReview: String = "none",
)
