package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class InterviewRepository @Inject constructor(
    private val tripRepository: TripRepository,
    private val appSettings: AppSettingsRepository,
    private val tripMessageSync: TripMessageSync,
    private val log: AppLogger,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tripId: Long? = null

    /** True while older history may still be available from the server. */
    private val _canLoadOlderMessages = MutableStateFlow(false)

    @Volatile private var pendingUserAudio: PendingUserAudio? = null

    /**
     * Matches a pending user-audio stash to a fresh user turn that just landed from Room
     * and updates the Room row's `audioPath`. Drops the stash if its audio file is gone;
     * only turns created no earlier than 60s before the stash are considered.
     */
    private suspend fun attachPendingUserAudio(roomItems: List<ChatMessageItem>) {
        val pending = pendingUserAudio ?: return
        if (!File(pending.audioPath).exists()) {
            pendingUserAudio = null
            return
        }
        // Only a user turn with no audio yet, created at most 60s before the stash, whose trimmed
        // text equals the stash text, qualifies. For example, a stash at 100_000 ms accepts turns
        // from 40_000 ms on.
        val match = roomItems.firstOrNull {
            it.role.equals("user", ignoreCase = true) &&
            (it.audioPath.isNullOrBlank()) &&
            it.createdAt >= pending.createdAt - 60_000L &&
            it.text.trim() == pending.text
        } ?: return
        // The stash is cleared before the write so an emission arriving during it finds nothing to
        // attach. The failure branch puts it back so the next emission can retry.
        pendingUserAudio = null
        runCatching {
            tripRepository.updateTurnAudioPath(match.id, pending.audioPath)
        }.onSuccess {
            log.ui("interview_user_audio_attached", "turnId=${match.id}")
        }.onFailure { t ->
            pendingUserAudio = pending // retry on next emission
            log.warn(AppLogger.Area.UI, "interview_user_audio_attach_fail", t.message ?: "error")
        }
    }

    private fun mergeRoomMessages(
        current: List<ChatMessageItem>,
        roomItems: List<ChatMessageItem>,
    ): List<ChatMessageItem> = mergeInterviewRoomMessages(current, roomItems)

    /** Loads the next page of *older* history before the current window (cursor-paginated). */
    fun loadOlderMessages() {
        val tripId = tripId ?: return
        // The flag starts false, so nothing loads until something sets it true.
        if (!_canLoadOlderMessages.value) return
        // We need a cursor older than the current window: find the smallest server-known message id we have.
        scope.launch {
            val pageSize = appSettings.getChatInitialMessageLimit()
            val currentTurns = tripRepository.getRecentTurns(tripId, ALL_TURNS_LIMIT)
            // Without any server-known id there is no cursor, so paging stops and the flag stays
            // unchanged.
            val oldestKnownServerId = currentTurns.mapNotNull { it.serverMessageId }.minOrNull() ?: return@launch
            // A page shorter than pageSize means history is exhausted. For example, pageSize 50
            // with 30 returned turns paging off.
            runCatching { tripMessageSync.pullBefore(tripId, oldestKnownServerId, pageSize) }
                .onSuccess { older ->
                    if (older.size < pageSize) _canLoadOlderMessages.value = false
                }
                .onFailure { t -> log.warn(AppLogger.Area.UI, "interview_load_older_fail", t.message ?: "error") }
        }
    }

    companion object {
        // Sentinel "give me everything local" limit for the reconcile query.
        private const val ALL_TURNS_LIMIT = 10_000
    }
}
