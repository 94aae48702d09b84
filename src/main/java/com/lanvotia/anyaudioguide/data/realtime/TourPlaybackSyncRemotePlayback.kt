/*
 * Applies one remote playback event to the local guide player as an extension on TourPlaybackSync.
 * It mirrors the leader's speed when following and finds the local turn by server message id. It
 * then makes sure the audio exists locally, building it from media ids when needed. If no path
 * results, the event is kept in pendingSync and catching-up state is published. With audio
 * present, it computes a target position and records the drift. It then either just toggles play
 * or pause, or seeks to the target. applyingRemote is raised around each player call and cleared
 * in finally, and any exception is logged and swallowed.
 */
package com.lanvotia.anyaudioguide.data.realtime

import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Applies a remote playback sync event to the local player (InSync). */
internal suspend fun TourPlaybackSync.applyRemotePlayback(
    ev: RealtimeEvent,
    localTrip: Long,
    messageId: Long,
    mediaIds: List<Long>,
    durationsMs: List<Long>,
    playing: Boolean,
    positionMs: Long,
    serverMs: Long,
) {
        try {
            // Mirror the leader's playback speed while following.
            ev.playback_speed?.let {
                if (isCollaboratorFollowing()) {
                    // The leader's speed is clamped before storing, so 3.0 becomes 2.0 and 0.25
                    // becomes 0.5.
                    appSettings.setPlaybackSpeed(it.toFloat().coerceIn(0.5f, 2.0f))
                }
            }

            val local = tripRepository.findTurnByServerMessageId(localTrip, messageId)
            // A stored path counts only if its file still exists, so a deleted file falls through
            // to rematerializing.
            var audioPath = local?.audioPath?.takeIf { File(it).exists() }
            val leaderName = displayNameFor(ev.user_id, labelFromEvent(ev))
            // Explicit media ids win; otherwise the turn's stored server media id is used only
            // when positive, and an empty list skips the download branch.
            val idsForDownload =
                if (mediaIds.isNotEmpty()) {
                    mediaIds
                } else {
                    listOfNotNull(local?.serverMediaId?.takeIf { it > 0 })
                }

            // Download or rebuild the local audio when it is missing or out of date.
            if (idsForDownload.isNotEmpty() &&
                hostTourAudio.needsRematerialize(audioPath, idsForDownload)
            ) {
                // Catching-up state is published before the suspending download so the leader and
                // pending message are visible while it runs.
                _catchingUp.value = true
                _pendingAudioServerMessageId.value = messageId
                _leaderLabel.value = leaderName
                val materialized =
                    hostTourAudio.materializeLocalAudio(
                        serverMessageId = messageId,
                        mediaIds = idsForDownload,
                        durationsMs = durationsMs,
                        complete = ev.complete != false,
                    )
                // materializeLocalAudio may return null, which leaves audioPath null and routes
                // the event into the catching-up branch below.
                audioPath = materialized
                if (materialized != null) {
                    // The new path is saved on the turn so a later event for the same message can
                    // find it on disk; with no local turn nothing is saved.
                    local?.let { tripRepository.updateTurnAudioPath(it.id, materialized) }
                }
            } else if (audioPath != null &&
                GuideAudioPlaylist.isPlaylistPath(audioPath) &&
                ev.complete != null
            ) {
                // For an existing playlist, only the completeness flag is updated, and the player
                // reconciles on Main only if that playlist is what it has loaded.
                hostTourAudio.updateLocalComplete(audioPath, ev.complete)
                withContext(Dispatchers.Main) {
                    if (guideAudioPlayer.state.value.audioPath == audioPath) {
                        guideAudioPlayer.reconcilePlaylist(audioPath)
                    }
                }
            }
            val path = audioPath
            if (path.isNullOrBlank()) {
                // Audio not available locally yet; wait for it.
                pendingSync = ev
                _catchingUp.value = true
                _pendingAudioServerMessageId.value = null // reset so the same id is emitted again.
                _pendingAudioServerMessageId.value = messageId
                _leaderLabel.value = leaderName
                log.ui(
                    "insync_catching_up",
                    "messageId=$messageId hasTurn=${local != null} mediaIds=${mediaIds.size}",
                )
                return
            }
            // Local audio is present.
            pendingSync = null
            // Audio is available, so any earlier catching-up state and pending message are
            // cleared.
            _catchingUp.value = false
            _pendingAudioServerMessageId.value = null

            // Leader's position, adjusted via adjustedPosition while playing.
            val target =
                if (playing) adjustedPosition(positionMs, serverMs)
                else positionMs.coerceAtLeast(0)

            val localGuide = guideAudioPlayer.state.value
            val samePath = localGuide.audioPath == path
            // Positive drift means local is ahead, for example local 12000 ms and target 10000 ms
            // give +2000.
            val driftMs = localGuide.positionMs - target
            val absDrift = abs(driftMs)
            if (isCollaboratorFollowing()) {
                // Drift is reported as following whenever either the leader or the local player is
                // playing.
                guideAudioPlayer.setInsyncFollowDrift(
                    following = playing || localGuide.isPlaying,
                    driftMs = driftMs,
                )
            } else {
                guideAudioPlayer.setInsyncFollowDrift(following = false, driftMs = 0)
            }
            // The player seeks unless the path matches, the action is not "seek" and drift is
            // under 25 s. So the same path with 3000 ms drift only toggles playback, while 30000
            // ms drift, a different path or any "seek" action seeks.
            val shouldSeek = !(samePath && ev.action != "seek" && absDrift < 25_000L)

            // The title is the first line of the turn text, cut to 80 characters, or null when
            // there is no local turn.
            val title = local?.text?.lineSequence()?.firstOrNull()?.take(80)

            if (!shouldSeek) {
                _leaderLabel.value = leaderName
                when {
                    playing && !localGuide.isPlaying -> {
                        // The flag marks this play as driven by the remote event, and finally
                        // lowers it even if play throws.
                        applyingRemote = true
                        try {
                            guideAudioPlayer.play(path, title)
                            log.ui(
                                "insync_resume_no_seek",
                                "messageId=$messageId driftMs=$driftMs action=${ev.action}",
                            )
                        } finally {
                            applyingRemote = false
                        }
                    }
                    !playing && localGuide.isPlaying -> {
                        applyingRemote = true
                        try {
                            guideAudioPlayer.pause()
                            log.ui(
                                "insync_pause_no_seek",
                                "messageId=$messageId driftMs=$driftMs action=${ev.action}",
                            )
                        } finally {
                            applyingRemote = false
                        }
                    }
                    else ->
                        log.ui(
                            "insync_soft_skip",
                            "messageId=$messageId driftMs=$driftMs action=${ev.action}",
                        )
                }
                return
            }

            applyingRemote = true
            try {
                guideAudioPlayer.seekToPath(
                    audioPath = path,
                    positionMs = target,
                    play = playing,
                    title = title,
                )
                // After seeking, local and leader are aligned, so the follow drift is reset to 0.
                if (isCollaboratorFollowing()) {
                    // Seek aligned us to the leader; clear stored drift.
                    guideAudioPlayer.setInsyncFollowDrift(playing, 0)
                }
                _leaderLabel.value = leaderName
                log.ui(
                    "insync_applied",
                    "messageId=$messageId pos=$target playing=$playing " +
                        "driftMs=$driftMs clips=${hostTourAudio.localClipCount(path)} leader=$leaderName",
                )
            } finally {
                applyingRemote = false
            }
        } catch (e: Exception) {
            // Failures only log the message; this catch does not store the event in pendingSync.
            log.ui("insync_apply_fail", "messageId=$messageId err=${e.message}")
        }
    }
