package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Play Integrity token for sign-up and social sign-in. The Play Integrity library
 * (com.google.android.play:integrity) is not part of this build, so no token can be had:
 * [requestToken] reports it as unavailable (null), which the callers send as an empty token.
 */
@Singleton
class PlayIntegrityClient @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Returns an integrity token bound to [nonce], or null when the service is unavailable. */
    suspend fun requestToken(nonce: String): String? = null
}
