package com.lanvotia.anyaudioguide.data.auth

/**
 * Signals that the terms must be accepted ([GoogleLoginRequest.terms_accepted]) before
 * Google sign-in can complete.
 */
class GoogleTermsRequiredException : Exception()
