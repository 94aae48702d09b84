package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.dto.toUi
import com.lanvotia.anyaudioguide.domain.model.AudioChapterTiming
import com.lanvotia.anyaudioguide.domain.model.ChapterAudioPlan
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.sortChatHistory
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@Singleton
class InterviewRepository @Inject constructor(
    private val tripRepository: TripRepository,
    private val tripMessageSync: TripMessageSync,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    private val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val _messagesLoaded = MutableStateFlow(false)
    private val _canLoadOlderMessages = MutableStateFlow(false)

    /**
     * SupervisorJob keeps one failed collector from cancelling the scope for later trips.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var conversationObserverJob: Job? = null
    /**
     * Volatile because callers write it while collectors on Dispatchers.Default read it.
     */
    @Volatile private var pendingUserAudio: PendingUserAudio? = null

    private suspend fun hydrateMessagesFromLocal(localTripId: Long) {
        val initialLimit = appSettings.getChatInitialMessageLimit()
        // A failed sync is logged and local history still loads.
        runCatching { tripMessageSync.ensureSyncedOnOpen(localTripId, initialLimit) }
            .onFailure { e -> log.warn(AppLogger.Area.UI, "interview_history_sync_fail", e.message ?: "error") }
        val turns = tripRepository.getRecentTurns(localTripId, initialLimit)
        // A full page means older turns may exist: with limit 50, 50 turns gives true and 49 gives
        // false.
        _canLoadOlderMessages.value = turns.size >= initialLimit
        val mentions = tripRepository.listPlaceMentions(localTripId)
        // Turns without a server message id get no mentions.
        val mentionsByMessage = mentions.groupBy { it.serverMessageId }
        val items =
            turns.map { turn ->
                ChatMessageItem(
                    localId = turn.id,
                    role = turn.role,
                    text = turn.text,
                    timestamp = turn.createdAt,
                    userAudioLocalPath = turn.audioPath,
                    userAudioDurationMs =
                        turn.audioPath?.let { AudioFileDuration.durationMs(it)?.takeIf { ms -> ms > 0L } }
                            ?: turn.serverAudioDurationMs.takeIf { ms -> ms > 0L },
                    userImageLocalPath = turn.imagePath,
                    serverMediaId = turn.serverMediaId,
                    serverMessageId = turn.serverMessageId,
                    placeMentions =
                        turn.serverMessageId?.let { id ->
                            (mentionsByMessage[id] ?: emptyList()).map { it.toUi() }
                        } ?: emptyList(),
                    expectedAudioClipCount =
                        ChapterAudioPlan.expectedClipCountForPlayback(
                            turn.audioChaptersJson?.let { AudioChapterTiming.parseStored(it) },
                            turn.text,
                        ),
                )
            }
        _messages.value = items.sortChatHistory()
        log.ui("interview_history_loaded", "tripId=$localTripId count=${turns.size} limit=$initialLimit")
    }

    private fun observeConversation(localTripId: Long?) {
        // Cancel the previous trip's collector first so its late emissions cannot overwrite the
        // state reset below.
        conversationObserverJob?.cancel()
        conversationObserverJob = null
        // Pending audio belongs to the previous trip and must not attach to the new trip's turns.
        pendingUserAudio = null
        _canLoadOlderMessages.value = false
        _messagesLoaded.value = false
        // With no trip nothing is observed; mark loaded at once so waiters do not block.
        if (localTripId == null) {
            _messagesLoaded.value = true
            return
        }
        conversationObserverJob =
            scope.launch {
                // Either flow emitting rebuilds the whole list with the latest turns and mentions.
                combine(
                    tripRepository.observeConversation(localTripId),
                    tripRepository.observePlaceMentions(localTripId),
                ) { turns, mentions -> turns to mentions }.collect { (entities, mentions) ->
                    val loadedBefore = _messagesLoaded.value
                    // Only the first emission runs the open-time sync and sets
                    // _canLoadOlderMessages, and the loaded flag flips after that, not before.
                    if (!loadedBefore) {
                        hydrateMessagesFromLocal(localTripId)
                        _messagesLoaded.value = true
                    }
                    val mentionsByMessage = mentions.groupBy { it.serverMessageId }
                    _messages.value =
                        entities.map { turn ->
                            val preservedAudio =
                                pendingUserAudio
                                    ?.takeIf { turn.role == "user" }
                                    ?.takeIf {
                                        // Bytes go only to user turns where isDiskAudioPlayable
                                        // holds for the turn's path and server duration; other
                                        // turns get null bytes and extension.
                                        AudioFileDuration.isDiskAudioPlayable(
                                            turn.audioPath,
                                            turn.serverAudioDurationMs,
                                        )
                                    }
                            ChatMessageItem(
                                localId = turn.id,
                                role = turn.role,
                                text = turn.text,
                                timestamp = turn.createdAt,
                                userAudioLocalPath = turn.audioPath,
                                userAudioDurationMs =
                                    turn.audioPath?.let { AudioFileDuration.durationMs(it)?.takeIf { ms -> ms > 0L } }
                                        ?: turn.serverAudioDurationMs.takeIf { ms -> ms > 0L },
                                localAudioBytes = preservedAudio?.bytes,
                                localAudioExtension = preservedAudio?.extension,
                                userImageLocalPath = turn.imagePath,
                                serverMediaId = turn.serverMediaId,
                                serverMessageId = turn.serverMessageId,
                                placeMentions =
                                    turn.serverMessageId?.let { id ->
                                        (mentionsByMessage[id] ?: emptyList()).map { it.toUi() }
                                    } ?: emptyList(),
                                expectedAudioClipCount =
                                    ChapterAudioPlan.expectedClipCountForPlayback(
                                        turn.audioChaptersJson?.let { AudioChapterTiming.parseStored(it) },
                                        turn.text,
                                    ),
                            )
                        }.sortChatHistory()
                    // The pending audio is cleared only once the server has acknowledged it, so
                    // its bytes stay attached through every emission before that.
                    if (pendingUserAudio?.acknowledgedServer == true) {
                        pendingUserAudio = null
                    }
                }
            }
    }
}
