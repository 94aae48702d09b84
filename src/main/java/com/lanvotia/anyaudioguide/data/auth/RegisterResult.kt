/*
 * Public registration outcome; unset fields default to no ticket, email sent, and review "none".
 */
package com.lanvotia.anyaudioguide.data.auth

data class RegisterResult(
    val needsVerification: Boolean,
    val email: String,
    val verifyWaitTicket: String? = null,
    val verifyEmailSent: Boolean = true,
    val signupReview: String = "none",
)
