package com.lanvotia.anyaudioguide.data.auth

/** Thrown when the user cancels Google sign-in. */
class GoogleSignInCancelledException(message: String? = null) : Exception(message)
