/*
 * Runs a list of client action strings against the media layer. Blank entries are dropped; the
 * hands-free coordinator is told once if any entry starts external music; guide speech and queued
 * interview audio are stopped; then each action maps to one external media call, in list order.
 * Unknown actions are logged and skipped rather than failing the rest.
 */
package com.lanvotia.anyaudioguide.guide

import android.os.Handler
import android.os.Looper
import com.lanvotia.anyaudioguide.audio.ExternalMediaController
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.logging.AppLogger
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class GuideClientActionExecutor @Inject constructor(
    private val externalMedia: ExternalMediaController,
    private val handsFreeMedia: HandsFreeMediaCoordinator,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val log: AppLogger,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun execute(actions: List<String>) {
        // Entries are trimmed but keep their case, so matching below lowercases separately; an
        // all-blank list returns before any speech is stopped.
        val normalized = actions.map { it.trim() }.filter { it.isNotEmpty() }
        if (normalized.isEmpty()) return

        // This fires at most once per call, before any action runs, however many music actions the
        // list holds.
        if (normalized.any { ClientMediaActions.isExternalMusicPlayAction(it) }) {
            handsFreeMedia.onExternalMusicPlayRequested()
        }
        // Any non-blank list stops guide speech, even one holding only unknown actions.
        stopPriorTts()

        for (action in normalized) {
            // Duplicates each run again, so two volume_up entries raise the volume twice.
            when (action.lowercase()) {
                "pause_external_media", "pause_music", "pause_spotify" ->
                    externalMedia.pauseActiveMedia()

                "resume_external_media", "resume_music", "resume_spotify", "play_music" ->
                    externalMedia.resumeActiveMedia()

                "skip_next", "next_track", "skip_track" -> externalMedia.skipNext()
                "skip_previous", "previous_track" -> externalMedia.skipPrevious()
                "volume_up", "media_volume_up" -> externalMedia.volumeUp()
                "volume_down", "media_volume_down" -> externalMedia.volumeDown()
                "shuffle_on" -> externalMedia.setShuffle(true)
                "shuffle_off" -> externalMedia.setShuffle(false)
                "toggle_shuffle" -> externalMedia.toggleShuffle()
                "repeat_off" -> externalMedia.setRepeat(0)
                "repeat_all", "repeat_context" ->
                    externalMedia.setRepeat(1)

                "repeat_one", "repeat_track" ->
                    externalMedia.setRepeat(2)

                "toggle_repeat" -> externalMedia.toggleRepeat()
                else -> {
                    // The prefix match ignores case, and the remainder is trimmed but keeps its
                    // case, e.g. "PLAY_URI: abc" plays "abc".
                    if (action.startsWith("play_uri:", ignoreCase = true)) {
                        val uri = action.substring("play_uri:".length).trim()
                        externalMedia.playUri(uri)
                    } else {
                        log.ui("guide_client_action_unknown", "action=$action")
                    }
                }
            }
        }
    }

    /**
     * Stops the guide player and clears the interview queue together, always on the main thread.
     */
    private fun stopPriorTts() {
        val stop = Runnable {
            guideAudioPlayer.stop()
            interviewAudioQueue.clear()
            log.ui("client_action_stop_tts", "")
        }
        // On the main thread this runs synchronously before the media actions; otherwise it is
        // posted to the front of the main queue and execute does not wait, so media calls may run
        // first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stop.run()
        } else {
            mainHandler.postAtFrontOfQueue(stop)
        }
    }
}
