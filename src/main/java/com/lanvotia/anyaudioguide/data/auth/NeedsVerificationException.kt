/*
 * Exception holding an email, an optional wait ticket and a review state, always with the same
 * message.
 */
package com.lanvotia.anyaudioguide.data.auth

class NeedsVerificationException(
    val email: String,
    val verifyWaitTicket: String? = null,
    val signupReview: String = "none",
) : Exception("Email not verified")
