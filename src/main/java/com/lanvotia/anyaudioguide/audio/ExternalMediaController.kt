/*
 * Controls other apps' media from the guide. Playback commands go to the Spotify remote when it
 * reports itself available, and otherwise pause, resume and skip fall back to system media key
 * events. Shuffle, repeat and URI playback work only through Spotify. Spotify calls run on a
 * background IO scope, so a returned true means the command was dispatched, not that it succeeded.
 * Separately, a guide-over-music boost flag is kept under a lock: duckMediaVolume sets it from the
 * music stream state, guideCompetitionBoostMb exposes it as extra gain, and restoreMediaVolume
 * clears it.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Spotify remote control is preferred whenever it is available.
fun prefersSpotifyRemote(spotifyAvailable: Boolean): Boolean = spotifyAvailable

// Decides when the guide's own playback should be boosted over music. While the guide is already
// playing, the current boost state is kept so it does not flap; otherwise the boost needs audible
// music volume and other audio playing.
fun guideOverMusicBoost(
    musicVolume: Int,
    otherAudioActive: Boolean,
    selfAlreadyPlaying: Boolean,
    boostAlreadyOn: Boolean,
): Boolean {
    // Example: if the guide is already playing with the boost on, this returns true even after the
    // music stops; if the guide is not playing, music volume 5 with music active gives true, and
    // volume 0 gives false.
    if (selfAlreadyPlaying) return boostAlreadyOn
    return musicVolume > 0 && otherAudioActive
}

@Singleton
class ExternalMediaController
@Inject
constructor(
    @ApplicationContext private val context: Context,
    private val log: AppLogger,
    private val spotifyRemote: SpotifyRemoteController,
) {
    /** Set while guide audio is competing with another app's media. */
    private var guideCompetitionBoost: Boolean = false

    // Reads the flag without taking the lock and returns 400 millibels while it is set, otherwise
    // 0.
    fun guideCompetitionBoostMb(): Int = if (guideCompetitionBoost) COMPETITION_BOOST_MB else 0

    // SupervisorJob keeps one failed Spotify call from cancelling the scope for later calls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val audioManager: AudioManager
        get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val volumeLock = Any()

    // No stream volume is changed here; the method only recomputes and returns the boost flag, and
    // when the guide is already playing it returns the current flag unchanged.
    fun duckMediaVolume(selfAlreadyPlaying: Boolean = false): Boolean =
        synchronized(volumeLock) {
            if (selfAlreadyPlaying) {
                return guideCompetitionBoost
            }

            val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val otherAudioActive = audioManager.isMusicActive
            // selfAlreadyPlaying is passed as false because that case returned above, so the
            // result depends only on music volume and whether music is active.
            guideCompetitionBoost =
                guideOverMusicBoost(
                    musicVolume = streamVolume,
                    otherAudioActive = otherAudioActive,
                    selfAlreadyPlaying = false,
                    boostAlreadyOn = guideCompetitionBoost,
                )

            if (!guideCompetitionBoost) {
                log.ui(
                    "external_media_duck_skip",
                    "current=$streamVolume otherAudio=$otherAudioActive",
                )
                return false
            }

            log.ui(
                "external_media_guide_over_music",
                "music_volume=$streamVolume otherAudio=true",
            )
            return true
        }

    fun restoreMediaVolume(): Boolean =
        synchronized(volumeLock) {
            // Returns true only when a set flag was actually cleared, so repeated calls log once.
            if (!guideCompetitionBoost) return false
            guideCompetitionBoost = false
            log.ui("external_media_unduck", "boost_cleared")
            true
        }

    fun pauseActiveMedia(): Boolean = runSpotifyOrMediaKey({ spotifyRemote.pauseWithConnect() }, KeyEvent.KEYCODE_MEDIA_PAUSE, "pause")

    fun resumeActiveMedia(): Boolean = runSpotifyOrMediaKey({ spotifyRemote.resumeWithConnect() }, KeyEvent.KEYCODE_MEDIA_PLAY, "resume")

    fun skipNext(): Boolean = runSpotifyOrMediaKey({ spotifyRemote.skipNextWithConnect() }, KeyEvent.KEYCODE_MEDIA_NEXT, "skip_next")

    fun skipPrevious(): Boolean = runSpotifyOrMediaKey({ spotifyRemote.skipPreviousWithConnect() }, KeyEvent.KEYCODE_MEDIA_PREVIOUS, "skip_previous")

    // An invalid URI, or an unavailable Spotify remote, gets false synchronously. Otherwise the
    // method returns true at once and only logs if the async Spotify call fails. Logged URIs are
    // cut to 80 characters.
    fun playUri(uri: String): Boolean {
        val trimmed = uri.trim()
        if (!SpotifyPlayUri.isValid(trimmed)) {
            log.ui("external_media_play_uri_invalid", trimmed.take(80))
            return false
        }
        if (!spotifyRemote.isAvailable) {
            log.ui("external_media_play_uri_unavailable", trimmed.take(80))
            return false
        }
        scope.launch {
            if (!spotifyRemote.playUriWithConnect(trimmed)) {
                log.ui("external_media_spotify_fail", "play_uri")
            }
        }
        return true
    }

    fun setShuffle(enabled: Boolean): Boolean = runSpotifyOnly({ spotifyRemote.setShuffleWithConnect(enabled) }, if (enabled) "shuffle_on" else "shuffle_off")

    fun toggleShuffle(): Boolean = runSpotifyOnly({ spotifyRemote.toggleShuffleWithConnect() }, "toggle_shuffle")

    fun setRepeat(mode: Int): Boolean = runSpotifyOnly({ spotifyRemote.setRepeatWithConnect(mode) }, "repeat_$mode")

    fun toggleRepeat(): Boolean = runSpotifyOnly({ spotifyRemote.toggleRepeatWithConnect() }, "toggle_repeat")

    fun volumeUp(): Boolean = adjustVolume(AudioManager.ADJUST_RAISE, "up")

    fun volumeDown(): Boolean = adjustVolume(AudioManager.ADJUST_LOWER, "down")

    private fun runSpotifyOrMediaKey(
        spotify: suspend () -> Boolean,
        fallbackKey: Int,
        fallbackLabel: String,
    ): Boolean {
        // The fallback key is sent from the coroutine only after Spotify reports failure. When
        // Spotify is unavailable, the key is sent at once on the caller's thread.
        if (spotifyRemote.isAvailable) {
            scope.launch {
                val ok = spotify()
                if (!ok) {
                    log.ui("external_media_spotify_fallback", fallbackLabel)
                    dispatchMediaKey(fallbackKey)
                }
            }
            return true
        }
        return dispatchMediaKey(fallbackKey)
    }

    private fun runSpotifyOnly(
        spotify: suspend () -> Boolean,
        label: String,
    ): Boolean {
        // These commands have no media-key fallback, so without Spotify they return false.
        if (!spotifyRemote.isAvailable) {
            log.ui("external_media_spotify_only", label)
            return false
        }
        scope.launch {
            if (!spotify()) {
                log.ui("external_media_spotify_fail", label)
            }
        }
        return true
    }

    private fun adjustVolume(
        direction: Int,
        label: String,
    ): Boolean {
        // Each press moves the volume three steps, and only the last step shows the system volume
        // UI, so the panel appears once.
        repeat(VOLUME_STEPS) { step ->
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                direction,
                if (step == VOLUME_STEPS - 1) AudioManager.FLAG_SHOW_UI else 0,
            )
        }
        log.ui("external_media_volume", "$label steps=$VOLUME_STEPS")
        return true
    }

    // Sends a down event and then an up event so receivers see a complete press, and returns true
    // because dispatch reports no result.
    internal fun dispatchMediaKey(keyCode: Int): Boolean {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        val up = KeyEvent(KeyEvent.ACTION_UP, keyCode)
        audioManager.dispatchMediaKeyEvent(down)
        audioManager.dispatchMediaKeyEvent(up)
        log.ui("external_media_key", "key=$keyCode")
        return true
    }

    companion object {
        const val COMPETITION_BOOST_MB = 400

        const val VOLUME_STEPS = 3
    }
}
