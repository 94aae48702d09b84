package com.lanvotia.anyaudioguide.data.auth

/** Thrown when the user cancels a social sign-in. */
class SocialSignInCancelledException(message: String? = null) : Exception(message)
