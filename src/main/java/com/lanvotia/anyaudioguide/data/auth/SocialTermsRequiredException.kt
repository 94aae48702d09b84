package com.lanvotia.anyaudioguide.data.auth

/**
 * Thrown when a social sign-in requires the user to accept the terms first; carries the
 * [email] and [displayName] of the account.
 */
class SocialTermsRequiredException(
    val email: String = "",
    val displayName: String = ""
) : Exception()
