package com.lanvotia.anyaudioguide.viewmodel

/**
 * A sign-up waiting for its email to be verified: the address, the mail delivery hint shown on the
 * card, and the signup review state ("none" until the server reports one).
 */
data class VerifyPendingState(
    val email: String?,
    val mailHint: String? = null,
    val signupReview: String? = "none",
)
