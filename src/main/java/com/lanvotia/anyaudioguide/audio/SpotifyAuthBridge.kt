package com.lanvotia.anyaudioguide.audio

import android.content.Intent
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the Spotify auth SDK's login through the activity that [bind]s a launcher (MainActivity),
 * and hands the result back to the suspended [requestToken] caller.
 */
@Singleton
class SpotifyAuthBridge @Inject constructor(
    private val log: AppLogger,
) {
    @Volatile
    private var launcher: ((AuthorizationRequest) -> Unit)? = null

    @Volatile
    private var pending: CompletableDeferred<AuthorizationResponse>? = null

    /** True while an activity can launch the login. */
    val isBound: Boolean get() = launcher != null

    fun bind(launcher: (AuthorizationRequest) -> Unit) {
        this.launcher = launcher
    }

    /** A login already in flight keeps waiting; the next bound activity delivers its result. */
    fun unbind() {
        launcher = null
    }

    /**
     * Launches the login and waits for its result. Returns the access token, or null when no
     * activity is bound, no client id is configured, the login fails or it times out.
     * [forceLogin] shows the Spotify dialog even when the user approved before.
     */
    suspend fun requestToken(forceLogin: Boolean): String? {
        val launch = launcher ?: return null
        if (CLIENT_ID.isBlank()) {
            log.ui("spotify_auth_skip", "no_client_id")
            return null
        }
        val request = AuthorizationRequest.Builder(CLIENT_ID, AuthorizationResponse.Type.TOKEN, REDIRECT_URI)
            .setScopes(SCOPES)
            .setShowDialog(forceLogin)
            .build()
        val deferred = CompletableDeferred<AuthorizationResponse>()
        pending?.cancel()
        pending = deferred
        withContext(Dispatchers.Main) { launch(request) }
        val response = withTimeoutOrNull(LOGIN_TIMEOUT_MS) { deferred.await() }
        if (pending === deferred) pending = null
        return when (response?.type) {
            AuthorizationResponse.Type.TOKEN -> response.accessToken
            else -> {
                log.ui("spotify_auth_fail", "type=${response?.type} error=${response?.error}")
                null
            }
        }
    }

    /** Forwards the login activity's result to the waiting [requestToken]. */
    fun onActivityResult(resultCode: Int, data: Intent?) {
        val response = AuthorizationClient.getResponse(resultCode, data)
        log.ui("spotify_auth_result", "type=${response.type}")
        pending?.complete(response)
    }

    companion object {
        /** The Spotify developer app's client id; left blank here, so login is skipped. */
        const val CLIENT_ID = ""
        const val REDIRECT_URI = "com.lanvotia.anyaudioguide://spotify-auth"
        val SCOPES = arrayOf("user-modify-playback-state", "user-read-playback-state")
        const val LOGIN_TIMEOUT_MS = 120_000L
    }
}
