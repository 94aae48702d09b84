package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AuthRepository @Inject constructor(@ApplicationContext private val context: Context, private val httpClient: HttpClient,) {
    companion object

    // Serializes loading of the launch account.
    private val launchAccountMutex = Mutex()

    // Whether the signed-in account has already been loaded for this launch.
    private var launchAccountLoaded = false
    // Epoch of the launch fetch: a result read under an older epoch is discarded.
    @Volatile
    private var launchEpoch = 0
    // The effective voice map carried by the launch account response, kept in memory only.
    // Null until the account has been loaded, or after consumeSessionVoice has taken it.
    private var launchVoice: Map<String, String>? = null

    /** Makes sure the signed-in account has been loaded for this launch. Idempotent. */
    suspend fun loadLaunchAccount() = launchAccountMutex.withLock { ensureLaunchAccountLocked() }

    /** Loads the launch account if needed and returns its effective voice, then clears it, so
     * only the first call sees it. Returns null when no voice is available. */
    suspend fun consumeSessionVoice(): Map<String, String>? = launchAccountMutex.withLock {
        ensureLaunchAccountLocked()
        // Returned before clearing, so a later call gets null.
        launchVoice.also { launchVoice = null }
    }

    /** Fetches /v1/me once per launch, stores the signup review state and populates
     * [launchVoice] from the response's effective map. Caller MUST hold [launchAccountMutex]. */
    private suspend fun ensureLaunchAccountLocked() {
        if (launchAccountLoaded) return
        // Captured before the token read and request suspend, so a change to launchEpoch during
        // either is caught afterwards.
        val epoch = launchEpoch
        val access = readAccessToken()
        if (access.isBlank()) {
            // With no token, the launch counts as loaded only if launchEpoch did not move
            // meanwhile.
            if (epoch == launchEpoch) launchAccountLoaded = true
            return
        }
        val response = httpClient.get {
            url("${apiRoot()}v1/me")
            header(HttpHeaders.Authorization, "Bearer $access")
            parameter("include", "voice")
        }
        if (epoch != launchEpoch) return // a newer session was applied mid-fetch; discard this result
        launchAccountLoaded = true
        // launchAccountLoaded is already true here, so a non-2xx reply is not retried this launch
        // and launchVoice stays null.
        if (response.status.value !in 200..299) return
        // A body that fails to decode ends the load quietly, without writing the review state.
        val dto: MeSignupDto = runCatching { response.body<MeSignupDto>() }.getOrNull() ?: return
        // A blank review state is stored as "none".
        val review = dto.signup_review.trim().ifBlank { "none" }
        context.authDataStore.edit { it[PrefKeys.signupReview] = review }
        // An empty effective map is kept as null, so consumeSessionVoice never returns an empty
        // map.
        launchVoice = dto.voice?.effective?.takeIf { it.isNotEmpty() }
    }

}
