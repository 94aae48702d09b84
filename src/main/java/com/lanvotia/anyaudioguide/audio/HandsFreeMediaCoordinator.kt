package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hands-free mic on/off vs external apps:
 * - [AppSettingsRepository.isHandsFreePausesExternalMedia] true  → pause via [AppAudioFocusController]
 * - false → duck media volume only
 *
 * @see ExternalMediaController duck vs [AppAudioFocusController] pause
 */
@Singleton
class HandsFreeMediaCoordinator @Inject constructor(
    private val appSettings: AppSettingsRepository,
    private val externalMedia: ExternalMediaController,
    private val appAudioFocus: AppAudioFocusController,
    private val log: AppLogger,
) {
    private var disableHandsFree: (() -> Unit)? = null
    fun setDisableHandsFreeHandler(handler: (() -> Unit)?) {
        disableHandsFree = handler
    }
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Ignore stale [onHandsFreeEnabled] coroutines when hands-free toggles quickly. */
    private val pauseGeneration = ConcurrentHashMap<String, Int>()

    fun onHandsFreeEnabled(owner: String) {
        // Captured before launching so the coroutine can tell whether a later toggle superseded
        // it.
        val gen = nextGeneration(owner)
        scope.launch {
            val pause = appSettings.isHandsFreePausesExternalMedia()
            val action = handsFreeExternalPause(pause)
            // The settings read can suspend, so an enable or disable for this owner may have run
            // meanwhile; a changed generation means this result is stale and must not grab focus
            // after a release.
            if (pauseGeneration[owner] != gen) return@launch
            when (action) {
                HandsFreeExternalPause.AudioFocus -> {
                    appAudioFocus.acquirePause(owner)
                    log.ui("hf_pause_external_media", "reason=hands_free_on via=audio_focus owner=$owner")
                }
                HandsFreeExternalPause.None -> {
                    // Duck mode drops any pause focus this owner still holds from an earlier
                    // setting.
                    appAudioFocus.release(owner)
                    log.ui("hf_external_media", "mode=duck owner=$owner")
                }
            }
        }
    }

    fun onHandsFreeDisabled(owner: String) {
        // Bumping the generation makes any pending enable coroutine a no-op; the release itself
        // runs at once.
        nextGeneration(owner)
        appAudioFocus.release(owner)
    }

    /** Bumps the owner's generation (starting at 1) and returns the new value. */
    private fun nextGeneration(owner: String): Int =
        pauseGeneration.merge(owner, 1) { old, _ -> old + 1 } ?: 1

    /** Duck other apps' media volume while guide audio plays. */
    fun onGuidePlaybackStarting(selfAlreadyPlaying: Boolean = false) {
        val overMusic = externalMedia.duckMediaVolume(selfAlreadyPlaying)
        log.ui("external_media_guide_over_music", "reason=guide_playback active=$overMusic")
    }

    fun onGuidePlaybackEnded() {
        externalMedia.restoreMediaVolume()
    }

    /** Gain boost — see [ExternalMediaController.guideCompetitionBoostMb]. */
    fun guideCompetitionBoostMb(): Int =
        externalMedia.guideCompetitionBoostMb()

    /**
     * External music requested from this app: when hands-free pauses external media,
     * turn hands-free off so it does not re-claim audio focus.
     */
    fun onExternalMusicPlayRequested() {
        scope.launch {
            if (!appSettings.isHandsFreePausesExternalMedia()) return@launch
            // With no handler set nothing is turned off, but the event is still logged.
            disableHandsFree?.invoke()
            log.ui("hf_disabled_for_external_music", "")
        }
    }
}
