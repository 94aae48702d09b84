package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

class GuideViewModel(
    internal val tripRepository: TripRepository,
    internal val guideRepository: GuideRepository,
    private val guideApi: GuideApi,
    internal val log: AppLogger,
) : ViewModel() {

    internal val _activeTrip = kotlinx.coroutines.flow.MutableStateFlow<TripEntity?>(null)

    /** Turn ids with a manual "regenerate audio" in flight. */
    private val _regeneratingAudioTurnIds = kotlinx.coroutines.flow.MutableStateFlow<Set<Long>>(emptySet())

    /** Failed-clip counts per server message id, consumed when the chapter's audio completes. */
    internal val wsChapterDoneFailed = mutableMapOf<Long, Int>()

    private companion object

    internal suspend fun pollServerChapterAudio(pending: GuideRepository.PendingServerAudio) {
        val messageId = pending.serverMessageId
        log.ui("chapter_audio_poll_start", "messageId=$messageId")
        // Short grace (15s): if HTTP says complete but clip rows are still empty — plan fallback.
        // The whole poll gives up after 2 min.
        val emptyCompleteGraceMs = 15_000L
        var emptyCompleteSinceMs: Long? = null
        val finished =
            withTimeoutOrNull(120_000L) {
                while (isActive) {
                    // An entry removed from the pending map elsewhere ends the poll as finished,
                    // with no done callback from here.
                    if (guideRepository.pendingServerAudio.value[messageId] == null) {
                        return@withTimeoutOrNull true
                    }
                    // Until the trip has a server id, no request is made, but the loop still waits
                    // and retries.
                    val serverTrip = _activeTrip.value?.serverTripId ?: 0L
                    if (serverTrip > 0L) {
                        try {
                            val dto = guideApi.fetchMessageAudio(serverTrip, messageId)
                            for (clip in dto.clipList) {
                                val pid = clip.public_id.trim()
                                if (pid.isEmpty()) continue
                                // Clips are passed on every poll until the chapter is complete, so
                                // the same clip can be handed over more than once.
                                handleChapterAudioReady(
                                    localTripId = pending.localTripId,
                                    serverMessageId = messageId,
                                    index = clip.index,
                                    publicId = pid,
                                    durationMs = clip.duration_ms ?: 0L,
                                    title = clip.title,
                                )
                            }
                            if (dto.complete && dto.clipList.isNotEmpty()) {
                                emptyCompleteSinceMs = null
                                // Consumes any failed-clip count recorded for this message, so the
                                // chapter is ok only when none failed.
                                val failed = wsChapterDoneFailed.remove(messageId) ?: 0
                                handleChapterAudioDone(
                                    localTripId = pending.localTripId,
                                    serverMessageId = messageId,
                                    ok = failed == 0,
                                    failed = failed,
                                )
                                return@withTimeoutOrNull true
                            }
                            if (dto.complete) {
                                // Chapter marked complete but no clips present; keep polling for
                                // the grace window, then report it as failed.
                                val now = System.currentTimeMillis()
                                // The grace timer starts at the first empty-but-complete response.
                                // At one poll per 1.5s, about ten more polls pass before the 15s
                                // limit reports it as failed.
                                val sinceStart = emptyCompleteSinceMs ?: now.also { emptyCompleteSinceMs = it }
                                if (now - sinceStart >= emptyCompleteGraceMs) {
                                    log.ui(
                                        "chapter_audio_poll_empty_complete",
                                        "messageId=$messageId graceMs=${now - sinceStart}",
                                    )
                                    handleChapterAudioDone(
                                        localTripId = pending.localTripId,
                                        serverMessageId = messageId,
                                        ok = false,
                                        failed = 1,
                                    )
                                    return@withTimeoutOrNull true
                                }
                            } else {
                                // A response that is not complete resets the grace timer, so only
                                // an unbroken run of empty-complete responses counts.
                                emptyCompleteSinceMs = null
                            }
                        } catch (t: Throwable) {
                            // Fetch errors are logged and the loop keeps polling until the 2 min
                            // limit.
                            log.ui(
                                "chapter_audio_poll_err",
                                "messageId=$messageId err=${t.message}",
                            )
                        }
                    }
                    delay(1500)
                }
                false
            }
        // The failed count is cleared on every exit, so it cannot carry over to a later poll for
        // this id.
        wsChapterDoneFailed.remove(messageId)
        if (finished == true) return
        // Reached on timeout (null) or a loop exit (false). If still pending, the chapter is
        // closed and its regenerate flag cleared.
        if (guideRepository.pendingServerAudio.value.containsKey(messageId)) {
            log.ui("chapter_audio_poll_timeout", "messageId=$messageId")
            val localTurnId = tripRepository.findTurnByServerMessageId(pending.localTripId, messageId)?.id
            guideRepository.onServerChapterAudioDone(localTurnId, messageId)
            if (localTurnId != null) {
                _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value - localTurnId
            }
        }
    }

}
