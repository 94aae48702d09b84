/*
 * Sends playback commands to the Spotify Web API player endpoint for the current user, signing in
 * through SpotifyAuthBridge when no token is cached. Every public command runs through player.
 * player gets a token from connect, makes the HTTP request on the IO dispatcher, and reports
 * success only for a 2xx status. The toggles first read the player state with a GET. A mutex
 * serializes connect so concurrent commands share one login. The cached token is dropped on a 401,
 * so the next command signs in again.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import android.content.pm.PackageManager
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Controls playback in the Spotify app through Spotify's Web API player endpoints, with a token
 * from [SpotifyAuthBridge]. Each `…WithConnect` call signs in first when no token is held and
 * returns false when Spotify could not be reached, so callers can fall back to media keys.
 */
@Singleton
class SpotifyRemoteController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val foregroundActivity: ForegroundActivityHolder,
    private val authBridge: SpotifyAuthBridge,
    private val authPrompt: SpotifyAuthPrompt,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    /**
     * Set only by a successful connect and cleared when a request gets a 401.
     */
    @Volatile
    private var accessToken: String? = null
    /**
     * Makes a second caller wait while a login runs; it then finds the cached token instead of
     * starting another login.
     */
    private val connectMutex = Mutex()

    /** True when the Spotify app is installed. */
    val isAvailable: Boolean
        get() = try {
            // Throws NameNotFoundException when the package cannot be found, which maps to false.
            context.packageManager.getPackageInfo(SPOTIFY_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    /** Link from settings: signs in (forcing the dialog after an unlink) and keeps the token. */
    suspend fun connectFromSettings(): Boolean = connect(announce = false) != null

    suspend fun pauseWithConnect(): Boolean = player("PUT", "pause")

    suspend fun resumeWithConnect(): Boolean = player("PUT", "play")

    suspend fun skipNextWithConnect(): Boolean = player("POST", "next")

    suspend fun skipPreviousWithConnect(): Boolean = player("POST", "previous")

    suspend fun playUriWithConnect(uri: String): Boolean {
        // Tracks and episodes play as a list of one; albums, playlists and artists as a context.
        val kind = uri.split(':').getOrNull(1).orEmpty().lowercase()
        // For example, spotify:track:abc is sent as a one-item uris list, while
        // spotify:playlist:xyz becomes context_uri. A URI without a second part counts as a
        // context.
        val body = if (kind == "track" || kind == "episode") {
            JSONObject().put("uris", JSONArray().put(uri))
        } else {
            JSONObject().put("context_uri", uri)
        }
        return player("PUT", "play", body.toString())
    }

    suspend fun setShuffleWithConnect(enabled: Boolean): Boolean = player("PUT", "shuffle?state=$enabled")

    suspend fun toggleShuffleWithConnect(): Boolean {
        // The current state is read first; if that read fails, the toggle fails without sending
        // anything.
        val state = playerState() ?: return false
        // A missing shuffle_state counts as off, so the toggle turns shuffle on.
        return setShuffleWithConnect(!state.optBoolean("shuffle_state", false))
    }

    /** [mode] 0 = off, 1 = repeat the track, 2 = repeat the album or playlist. */
    suspend fun setRepeatWithConnect(mode: Int): Boolean {
        // Any mode other than 1 or 2, including negatives, maps to off.
        val state = when (mode) {
            1 -> "track"
            2 -> "context"
            else -> "off"
        }
        return player("PUT", "repeat?state=$state")
    }

    /** Cycles off → album/playlist → track → off. */
    suspend fun toggleRepeatWithConnect(): Boolean {
        val state = playerState() ?: return false
        // A missing repeat_state reads as off. An unknown value falls to the else branch and turns
        // repeat off.
        return when (state.optString("repeat_state", "off")) {
            "off" -> setRepeatWithConnect(2)
            "context" -> setRepeatWithConnect(1)
            else -> setRepeatWithConnect(0)
        }
    }

    private suspend fun connect(announce: Boolean): String? = connectMutex.withLock {
        // A cached token is returned unchecked; an expired one only shows up later as a 401.
        accessToken?.let { return@withLock it }
        // Without the app installed or a current foreground activity, no login is attempted.
        if (!isAvailable || foregroundActivity.current() == null) return@withLock null
        // The force flag is cleared only after a token arrives, so a failed or timed-out login
        // forces the dialog again next time.
        val force = appSettings.isSpotifyForceReauth()
        // The settings link passes announce=false and skips the prompt; player commands announce
        // first.
        if (announce) authPrompt.announceBeforeLogin()
        val token = authBridge.requestToken(forceLogin = force)
        if (token != null) {
            accessToken = token
            if (force) appSettings.setSpotifyForceReauth(false)
        }
        log.ui("spotify_connect", "ok=${token != null} force=$force")
        token
    }

    private suspend fun playerState(): JSONObject? {
        val token = connect(announce = true) ?: return null
        // An empty path targets the player root, whose GET answer is the state JSON.
        val (code, text) = request(token, "GET", "", null)
        if (code == 401) accessToken = null
        // Any status other than 200, including other 2xx codes, or unparsable JSON gives null.
        return if (code == 200) runCatching { JSONObject(text) }.getOrNull() else null
    }

    private suspend fun player(method: String, path: String, body: String? = null): Boolean {
        val token = connect(announce = true) ?: return false
        val (code, _) = request(token, method, path, body)
        // An expired token is dropped so the next call signs in again.
        if (code == 401) accessToken = null
        if (code !in 200..299) log.ui("spotify_player_fail", "$method $path status=$code")
        return code in 200..299
    }

    private suspend fun request(token: String, method: String, path: String, body: String?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            runCatching {
                // For example, path pause gives …/me/player/pause, and query parameters travel
                // inside path.
                val suffix = if (path.isEmpty()) "" else "/$path"
                val conn = URL("$PLAYER_URL$suffix").openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = method
                    conn.connectTimeout = TIMEOUT_MS
                    conn.readTimeout = TIMEOUT_MS
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    if (method != "GET") {
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        // Non-GET calls always send a body, an empty one when none is given.
                        conn.outputStream.use { it.write((body ?: "").toByteArray()) }
                    }
                    val code = conn.responseCode
                    // Only successful replies are read; error bodies are dropped.
                    val text = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else ""
                    code to text
                } finally {
                    // Closes the connection even when writing or reading throws.
                    conn.disconnect()
                }
            }.getOrElse { e ->
                log.ui("spotify_player_error", e.javaClass.simpleName)
                -1 to ""
            }
        }

    companion object {
        const val SPOTIFY_PACKAGE = "com.spotify.music"
        private const val PLAYER_URL = "https://api.spotify.com/v1/me/player"
        /**
         * Applies separately to connecting and to each read, so one request can wait well over 10
         * s.
         */
        private const val TIMEOUT_MS = 10_000
    }
}
