/*
 * Runs the guide's interview session that builds a tour draft for a local trip. A session starts
 * fresh, from history or as an edit, and each recorded clip or typed message becomes a user turn.
 * The non-placeholder chat history is sent to RunInterviewTurnUseCase, and the reply is played or
 * shown as text. The transcript is one MutableStateFlow that merges rows observed from
 * TripRepository with negative-id placeholder rows shown while a turn is in flight. Turns run one
 * at a time on a tracked job, and an AtomicInteger generation lets a cancelled or superseded turn
 * stop at each ensureSubmitActive check. Assistant clips come back with the turn or are fetched
 * from the server by message id and cached under the app cache directory.
 */
package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.CannedIntroScripts
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.StageCuePlayer
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.audio.shortstt.HandsFreeWakePhrase
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator
import com.lanvotia.anyaudioguide.audio.shortstt.ShortUtteranceBands
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader
import com.lanvotia.anyaudioguide.data.remote.dto.MessageAudioResponse
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import com.lanvotia.anyaudioguide.data.remote.dto.toPlaceMentionUi
import com.lanvotia.anyaudioguide.data.remote.dto.toUi
import com.lanvotia.anyaudioguide.domain.model.AudioChapterTiming
import com.lanvotia.anyaudioguide.domain.model.ChapterAudioPlan
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.pipeline.BudgetExhaustedCopy
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStage
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStatus
import com.lanvotia.anyaudioguide.domain.usecase.InterviewTurnResult
import com.lanvotia.anyaudioguide.domain.usecase.RunInterviewTurnUseCase
import com.lanvotia.anyaudioguide.domain.validation.TranscriptionValidator
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuidePipelineKeepAlive
import com.lanvotia.anyaudioguide.ui.common.PlaceMentionUi
import com.lanvotia.anyaudioguide.ui.guide.ChatAudioActions
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.sortChatHistory
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class InterviewRepository @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val guideApi: GuideApi,
    private val runInterviewTurn: RunInterviewTurnUseCase,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val speechPresenceAnalyzer: SpeechPresenceAnalyzer,
    private val shortSttCoordinator: ShortSttCoordinator,
    private val stageCuePlayer: StageCuePlayer,
    private val pipelineKeepAlive: GuidePipelineKeepAlive,
    private val tripSync: TripSync,
    internal val tripMessageSync: TripMessageSync,
    private val tripRepository: TripRepository,
    private val appSettings: AppSettingsRepository,
    internal val tripRealtime: TripRealtimeClient,
    private val voiceSession: VoiceSessionController,
    private val voiceClipUploader: VoiceClipUploader,
    internal val log: AppLogger,
) {
    companion object {
        private const val EMPTY_COMPLETE_GRACE_MS = 15_000L

        private const val EPHEMERAL_PREPARING_ID = -5L

        /**
         * Cached clip files smaller than this are treated as incomplete and downloaded again by
         * downloadInterviewClip. A 1,500-byte srv_42_0.mp3 is refetched, while a 2,048-byte one is
         * returned as is.
         */
        private const val MIN_AUDIO_FILE_BYTES = 2048L

        /**
         * Pause between fetchMessageAudio polls in the polling awaitServerInterviewClip, so a clip
         * that appears just after a poll is seen up to 1.5 s later.
         */
        private const val SERVER_TTS_POLL_MS = 1500L

        /**
         * Upper bound on waiting for a server clip. Callers wrap the wait in withTimeoutOrNull
         * with this value, and the realtime variant uses it as its default, so a missing clip
         * yields null after 120 s instead of hanging.
         */
        private const val SERVER_TTS_TIMEOUT_MS = 120_000L

        // Sentinel "give me everything local" limit for the reconcile query.
        private const val ALL_TURNS_LIMIT = 10_000

        /**
         * Recorded answers smaller than this are rejected by isUsableAudioFile before any speech
         * analysis or upload.
         */
        private const val MIN_AUDIO_UPLOAD_BYTES = 2048L
    }

	/** Polls the server for the message's audio and returns the first downloaded clip. */
	internal suspend fun awaitServerInterviewClip(
		serverTripId: Long,
		serverMessageId: Long,
	): File = coroutineScope {
		// Completed by the poll loop with the first clip file that downloads; awaiting it is what
		// this function returns.
		val done = CompletableDeferred<File>()
		// State shared across poll iterations: whether the single regeneration request has been
		// sent, and when the server first reported complete with an empty clip list (null while
		// not in that condition).
		var regenAttempted = false
		var emptyCompleteSinceMs: Long? = null
		// If the server reports completion without clips for 15 s, ask once for regeneration.
		val pollJob = launch {
			// The loop stops only once the deferred holds a file or the scope is cancelled. It has
			// no timeout of its own, so callers bound it with withTimeoutOrNull.
			while (isActive && !done.isCompleted) {
				// A failure in one iteration, such as a failed fetch or download, is swallowed,
				// and the next poll retries after the delay.
				runCatching {
					val resp = guideApi.fetchMessageAudio(serverTripId, serverMessageId)
					// Prefers the clip with index 0 and falls back to the first clip in the list.
					// A clip with a blank or missing public_id counts as not ready.
					val clip = resp.clipList.firstOrNull { it.index == 0 } ?: resp.clipList.firstOrNull()
					val firstPub = clip?.public_id?.trim().orEmpty()
					if (firstPub.isNotEmpty()) {
						emptyCompleteSinceMs = null
						// A downloadable clip resets the empty-complete timer, and the downloaded
						// File becomes this iteration's result.
						downloadInterviewClip(serverMessageId, firstPub)
					} else if (resp.complete && resp.clipList.isEmpty()) {
						val now = System.currentTimeMillis()
						// The timer starts on the first empty-complete poll. With polls 1.5 s
						// apart from an empty-complete reply at t=0, now - start reaches 15_000
						// around t=15 s and one regeneration is requested. Later empty replies
						// never request again.
						val start = emptyCompleteSinceMs ?: now.also { emptyCompleteSinceMs = it }
						if (now - start >= 15_000 && !regenAttempted) {
							regenAttempted = true
							emptyCompleteSinceMs = null
							// A failed regeneration request is logged and not retried, and polling
							// continues either way; the regen log line below is written in both
							// cases.
							runCatching {
								guideApi.regenerateMessageAudio(
									requireTripId(),
									serverMessageId,
									appSettings.getTtsVoice(),
								)
							}.onFailure { t ->
								log.warn(AppLogger.Area.UI, "interview_server_tts_regen_fail", t.message ?: "error")
							}
							log.ui("interview_server_tts_regen", "messageId=$serverMessageId")
						}
						null
					} else {
						// An incomplete reply, or clips without a public id, clears the timer, so
						// the 15 s window only counts consecutive empty-complete polls.
						emptyCompleteSinceMs = null
						null
					}
				}.onSuccess { file ->
					if (file != null && !done.isCompleted) done.complete(file)
				}
				// The delay also follows a successful iteration; after it the loop condition sees
				// the completed deferred and exits.
				delay(SERVER_TTS_POLL_MS)
			}
		}
		// The poll job is cancelled on every exit, including when a caller's timeout cancels this
		// await, so polling never outlives the wait.
		try {
			done.await()
		} finally {
			pollJob.cancel()
		}
	}

    /**
     * Repository-wide scope on the IO dispatcher. With SupervisorJob, a failing child such as a
     * turn job or the realtime collector does not cancel its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Turn generation token. startTurnJob and cancelInterview increment it, and a turn holding an
     * older value stops at ensureSubmitActive or skips its placeholder and error updates.
     */
    private val submitGeneration = AtomicInteger(0)

    /**
     * Id of the placeholder row for the turn in flight; the -100 default matches
     * submitAnswerText's default ephemeralId.
     */
    @Volatile private var activeTurnEphemeralId: Long = -100

    /**
     * Set true by launchJob and reset by cancelInterview. Together with job, it decides whether
     * startTurnJob refuses a new turn.
     */
    internal val _pipelineRunning = MutableStateFlow(false)

    val pipelineRunning: StateFlow<Boolean> = _pipelineRunning.asStateFlow()

    private val _state = MutableStateFlow<InterviewPipelineState>(InterviewPipelineState.Idle)

    val state: StateFlow<InterviewPipelineState> = _state.asStateFlow()

    /**
     * Transcript seen by the UI: rows from TripRepository plus in-flight placeholder rows, which
     * use id -5 or ids that GuideTurnQueue recognises as sending placeholders.
     */
    internal val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    /**
     * Server message ids whose assistant clip handleAssistantTurn is waiting for. Each id is added
     * before the wait and removed in a finally block, so a timeout or failure never leaves it
     * behind.
     */
    private val _pendingAudioServerMessageIds = MutableStateFlow<Set<Long>>(emptySet())

    val pendingAudioServerMessageIds: StateFlow<Set<Long>> = _pendingAudioServerMessageIds.asStateFlow()

    val messages: StateFlow<List<ChatMessageItem>> = _messages.asStateFlow()

    /**
     * False until the conversation observer has hydrated once; set true at once when the session
     * has no local trip.
     */
    private val _messagesLoaded = MutableStateFlow(false)

    val messagesLoaded: StateFlow<Boolean> = _messagesLoaded.asStateFlow()

    /**
     * Whether an older history page may exist, set from the size of the last history load or page
     * pull.
     */
    private val _canLoadOlderMessages = MutableStateFlow(true)

    val canLoadOlderMessages: StateFlow<Boolean> = _canLoadOlderMessages.asStateFlow()

    private val _draft = MutableStateFlow(TourDraft())

    val draft: StateFlow<TourDraft> = _draft.asStateFlow()

    /**
     * One-shot notice for the user, such as a recoverable error; clearMessage resets it to null.
     */
    private val _message = MutableStateFlow<String?>(null)

    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * The current pipeline coroutine; startJob cancels it before launching another.
     */
    internal var job: Job? = null

    /**
     * Run id from the logger, renewed per session and passed along to speech routing,
     * transcription and turn requests.
     */
    internal var runId: String? = null

    /**
     * Local trip id of the session; requireTripId throws while it is null.
     */
    internal var tripId: Long? = null

    /**
     * Server trip id currently subscribed on the realtime client, or null. Keeping it lets a
     * switch to another trip unsubscribe the old one first.
     */
    internal var subscribedServerTripId: Long? = null

    /**
     * Collector of the trip's conversation and place-mention changes; replaced on each session
     * start and cancelled by cancelInterview.
     */
    private var conversationObserverJob: Job? = null

    /**
     * Set when the last reply completed the interview without awaiting confirmation. The next
     * playback end or text-only resume turns it into the Complete state and clears it.
     */
    private var interviewCompletePending = false

    /**
     * When true, turns request no synthesized audio, replies end as text only, and canned clips
     * are not played.
     */
    @Volatile var audioMuted: Boolean = false

    /**
     * Audio path of the latest promoted voice answer, held until the matching stored user row
     * appears so attachPendingUserAudio can write the path into it.
     */
    @Volatile private var pendingUserAudio: PendingUserAudio? = null

    init {
        // Every realtime event is handed to a MessageSyncCollector for as long as the repository
        // scope lives, whether or not a session is running.
        scope.launch {
            tripRealtime.events.collect(MessageSyncCollector(this@InterviewRepository, this))
        }
    }

    fun clearMessage() { _message.value = null }

    fun startInterview(
        initialDraft: TourDraft,
        isEditing: Boolean,
        tripId: Long?,
        /** Trip already has messages; user tapped Interview from a review screen. */
        loadHistory: Boolean = false
    ) {
        val current = _state.value
        // Only an Idle or Error pipeline may start a session; a call while recording, processing
        // or speaking is ignored.
        if (current !is InterviewPipelineState.Idle && current !is InterviewPipelineState.Error) return
        this.tripId = tripId
        runId = log.newRunId()
        interviewCompletePending = false
        // The transcript is emptied before observeConversation, so the first stored-row emission
        // rebuilds it from scratch.
        _messages.value = emptyList()
        observeConversation(tripId)
        _draft.value = initialDraft
        // startJob does not bump submitGeneration, so this opening run works under the generation
        // of the last turn.
        startJob {
            ensureTripRealtime()
            // Stored rows are loaded when reviewing history or editing, so the turn below sees the
            // earlier answers.
            if (loadHistory || isEditing) {
                hydrateMessagesFromLocal(requireTripId())
            }
            if (isEditing || loadHistory) {
                // Reviewing history waits for the user instead of asking the guide for a new
                // assistant turn.
                if (loadHistory) {
                    setState(InterviewPipelineState.Listening)
                    log.ui("interview_await_user_from_review", "tripId=${requireTripId()} history=${_messages.value.size}")
                    return@startJob
                }
                setState(InterviewPipelineState.Processing)
                // Editing asks the guide for the next turn right away. Placeholders are excluded,
                // the user row count is passed as the answer count, and an empty history marks the
                // request as the opening.
                val history = _messages.value
                    .filter { !isEphemeralRow(it.id) }
                    .map { TurnDto(it.role, it.text) }
                val turnCount = history.count { it.role == "user" }
                val result = runInterviewTurn(
                    tripId = requireTripId(),
                    turns = history,
                    draft = _draft.value.toDto(),
                    userAnswerCount = turnCount,
                    isOpening = history.isEmpty(),
                    isEditing = isEditing,
                    runId = runId,
                    synthesizeAudio = !audioMuted
                )
                // The current generation is passed because startJob did not create a new one.
                handleAssistantTurn(result, submitGeneration.get())
            } else {
                // When muted, or when no clip can be had (none stored, none fetched), a text-only
                // script is used. No audio file is recorded and Speaking is skipped.
                val intro = if (audioMuted) null else cannedIntroPlayer.prepareCached(CannedIntroKind.TourSetup)
                // With a cached clip, the opening is recorded with its file path and played;
                // onQuestionPlaybackComplete then moves to Listening.
                if (intro != null) {
                    val openText = intro.text
                    val openPath = intro.audioFile.absolutePath
                    recordOpeningMessage(openText, openPath)
                    setState(InterviewPipelineState.Speaking(openText, openPath))
                    log.ui("interview_canned_open", "index=${intro.index}")
                } else {
                    val (index, text) = CannedIntroScripts.pickRandom(
                        CannedIntroKind.TourSetup,
                        context
                    )
                    // Without a clip, the script is recorded with no audio and the pipeline goes
                    // straight to Listening.
                    recordOpeningMessage(text, null)
                    resumeAfterAssistantText()
                    log.ui("interview_canned_open_muted", "index=$index")
                }
            }
        }
    }

    /**
     * Same reset as startInterview, but it always loads the trip's history and waits for the user
     * without generating an assistant turn.
     */
    fun resumeIncompleteInterview(tripId: Long, draft: TourDraft) {
        val current = _state.value
        if (current !is InterviewPipelineState.Idle && current !is InterviewPipelineState.Error) return
        this.tripId = tripId
        runId = log.newRunId()
        interviewCompletePending = false
        _messages.value = emptyList()
        observeConversation(tripId)
        _draft.value = draft
        startJob {
            ensureTripRealtime()
            hydrateMessagesFromLocal(tripId)
            setState(InterviewPipelineState.Listening)
            log.ui("interview_resume_incomplete", "tripId=$tripId history=${_messages.value.size}")
        }
    }

    // Persists the opening message on the server when possible, otherwise falls back
    // to a local trip turn, and as a last resort only shows it in the chat.
    private suspend fun recordOpeningMessage(text: String, audioPath: String?) {
        // Without a local trip there is nothing to persist, so the line only goes into the
        // in-memory transcript.
        val localTripId = tripId ?: run {
            appendMessage(
                ChatMessageItem(role = "assistant", text = text, audioPath = audioPath),
            )
            return
        }

        // The duration is read from the local clip when there is one and sent with the intro
        // record.
        val durationMs = audioPath?.let { path -> AudioFileDuration.durationMs(path) }

        // First choice is recording the intro on the server; any exception yields null and falls
        // through.
        val sync = runCatching {
            tripSync.recordInterviewIntro(
                localTripId = localTripId,
                text = text,
                durationMs = durationMs,
            )
        }.getOrNull()

        val remote = sync?.message
        if (remote != null) {
            // The server message is merged into local storage together with the local clip path.
            // Success ends here, while a failure is logged and falls through to the local append.
            val merged = runCatching {
                tripMessageSync.upsertFromGuideResponse(
                    localTripId = localTripId,
                    userMessage = null,
                    assistantMessage = remote,
                    localImagePath = null,
                    localAudioPath = audioPath,
                )
            }
            if (merged.isSuccess) {
                log.ui("interview_open_message_persisted", "messageId=${remote.id}")
                return
            }
            merged.exceptionOrNull()?.let { error ->
                log.warn(AppLogger.Area.UI, "interview_open_message_sync_fail", error.message ?: "error")
            }
        }

        // Second choice is appending a local assistant turn; only if that throws is the line added
        // to the in-memory list.
        runCatching {
            tripRepository.appendAssistantTurnAbbrev(
                tripId = localTripId,
                text = text,
                stopId = null,
                audioPath = audioPath,
            )
        }.onFailure {
            appendMessage(
                ChatMessageItem(role = "assistant", text = text, audioPath = audioPath),
            )
        }
    }

    private suspend fun hydrateMessagesFromLocal(localTripId: Long) {
        // Syncs with the server first, but a failed sync only logs, and the local rows are still
        // read.
        val initialLimit = appSettings.getChatInitialMessageLimit()
        runCatching { tripMessageSync.ensureSyncedOnOpen(localTripId, initialLimit) }
            .onFailure { e -> log.warn(AppLogger.Area.UI, "interview_history_sync_fail", e.message ?: "error") }
        val turns = tripRepository.getRecentTurns(localTripId, initialLimit)
        // With a limit of 50, 50 returned turns leave older loading enabled, while 30 disable it.
        _canLoadOlderMessages.value = turns.size >= initialLimit
        val mentions = tripRepository.listPlaceMentions(localTripId)
        // Mentions are grouped by server message id so each turn gets only its own; turns without
        // a server id get none.
        val mentionsByMessage = mentions.groupBy { it.serverMessageId }
        // Each row's duration comes from its local file when that reads as positive, else from the
        // stored server duration when positive, else null. The planned clip count comes from
        // stored chapter timings and the text.
        val items =
            turns.map { turn ->
                ChatMessageItem(
                    id = turn.id,
                    role = turn.role,
                    text = turn.text,
                    createdAt = turn.createdAt,
                    audioPath = turn.audioPath,
                    durationMs =
                        turn.audioPath?.let { AudioFileDuration.durationMs(it)?.takeIf { ms -> ms > 0L } }
                            ?: turn.serverAudioDurationMs.takeIf { ms -> ms > 0L },
                    imagePath = turn.imagePath,
                    serverMediaId = turn.serverMediaId,
                    serverMessageId = turn.serverMessageId,
                    placeMentions =
                        turn.serverMessageId?.let { id ->
                            (mentionsByMessage[id] ?: emptyList()).map { it.toUi() }
                        } ?: emptyList(),
                    plannedAudioClipCount =
                        ChapterAudioPlan.expectedClipCountForPlayback(
                            turn.audioChaptersJson?.let { AudioChapterTiming.parseStored(it) },
                            turn.text,
                        ),
                )
            }
        // Replaces the whole transcript, so any placeholder rows present at this moment are
        // dropped.
        _messages.value = sortChatHistory(items)
        log.ui("interview_history_loaded", "tripId=$localTripId count=${turns.size} limit=$initialLimit")
    }

    private fun observeConversation(localTripId: Long?) {
        // Per-trip view state is reset before watching a trip, because the old collector and any
        // stashed user audio belong to the previous session.
        conversationObserverJob?.cancel()
        conversationObserverJob = null
        pendingUserAudio = null
        _canLoadOlderMessages.value = false
        _messagesLoaded.value = false
        if (localTripId == null) {
            _messagesLoaded.value = true
            return
        }
        conversationObserverJob =
            scope.launch {
                // Each emission of either flow rebuilds the rows from the latest turns and
                // mentions together.
                combine(
                    tripRepository.observeConversation(localTripId),
                    tripRepository.observePlaceMentions(localTripId),
                ) { turns, mentions -> turns to mentions }.collect { (entities, mentions) ->
                    val loadedBefore = _messagesLoaded.value
                    // The first emission runs the full history load, including the server sync,
                    // before merging.
                    if (!loadedBefore) {
                        hydrateMessagesFromLocal(localTripId)
                        _messagesLoaded.value = true
                    }
                    val mentionsByMessage = mentions.groupBy { it.serverMessageId }
                    // update applies the merge atomically, keeping current placeholder rows
                    // alongside the fresh stored rows.
                    _messages.update { current ->
                        mergeRoomMessages(current, entities.map { turn ->
                            ChatMessageItem(
                                id = turn.id,
                                role = turn.role,
                                text = turn.text,
                                createdAt = turn.createdAt,
                                audioPath = turn.audioPath,
                                durationMs =
                                    turn.audioPath?.let { AudioFileDuration.durationMs(it)?.takeIf { ms -> ms > 0L } }
                                        ?: turn.serverAudioDurationMs.takeIf { ms -> ms > 0L },
                                imagePath = turn.imagePath,
                                serverMediaId = turn.serverMediaId,
                                serverMessageId = turn.serverMessageId,
                                placeMentions =
                                    turn.serverMessageId?.let { id ->
                                        (mentionsByMessage[id] ?: emptyList()).map { it.toUi() }
                                    } ?: emptyList(),
                                plannedAudioClipCount =
                                    ChapterAudioPlan.expectedClipCountForPlayback(
                                        turn.audioChaptersJson?.let { AudioChapterTiming.parseStored(it) },
                                        turn.text,
                                    ),
                            )
                        })
                    }
                    // Runs after every merge, so a stashed voice clip is attached as soon as its
                    // user turn is stored.
                    attachPendingUserAudio(_messages.value)
                }
            }
    }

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
        // A stash created at 100_000 accepts a user row that has no audio, a createdAt of 40_000
        // or later and the same trimmed text. The first such row wins.
        val match = roomItems.firstOrNull {
            it.role.equals("user", ignoreCase = true) &&
            (it.audioPath.isNullOrBlank()) &&
            it.createdAt >= pending.createdAt - 60_000L &&
            it.text.trim() == pending.text
        } ?: return
        // The stash is cleared before the write so a later emission cannot attach it twice; the
        // failure branch restores it.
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

    /**
     * Stored rows replace every durable row in memory, only placeholder rows survive from the
     * current list, and the result is re-sorted.
     */
    private fun mergeRoomMessages(
        current: List<ChatMessageItem>,
        roomItems: List<ChatMessageItem>,
    ): List<ChatMessageItem> = sortChatHistory(roomItems + current.filter { isEphemeralRow(it.id) })

    /** Loads the next page of *older* history before the current window (cursor-paginated). */
    fun loadOlderMessages() {
        val tripId = tripId ?: return
        // Does nothing without a trip, or after a short page has shown the start of history.
        if (!_canLoadOlderMessages.value) return
        // We need a cursor older than the current window: find the smallest server-known message id we have.
        scope.launch {
            val pageSize = appSettings.getChatInitialMessageLimit()
            // Reads every local turn, up to the sentinel limit, to find the cursor. Turns without
            // a server id are ignored, and if none has one, nothing is requested.
            val currentTurns = tripRepository.getRecentTurns(tripId, ALL_TURNS_LIMIT)
            val oldestKnownServerId = currentTurns.mapNotNull { it.serverMessageId }.minOrNull() ?: return@launch
            // Pulls one page before the oldest known id; a page shorter than the page size, such
            // as 20 of 50, marks the start of history. Failures only log and leave loading
            // enabled, and this method never writes _messages itself.
            runCatching { tripMessageSync.pullBefore(tripId, oldestKnownServerId, pageSize) }
                .onSuccess { older ->
                    if (older.size < pageSize) _canLoadOlderMessages.value = false
                }
                .onFailure { t -> log.warn(AppLogger.Area.UI, "interview_load_older_fail", t.message ?: "error") }
        }
    }

    /**
     * Regenerates the server TTS clips for one assistant message and downloads the **first** clip
     * to [com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity.audioPath] (single playback).
     *
     * **Fast path:** when the server already has clips on the first [GuideApi.fetchMessageAudio],
     * regeneration is skipped and the clip is downloaded straight to the local path.
     */
    suspend fun regenerateMessageAudio(turnId: Long) {
        val turn = tripRepository.getTurn(turnId) ?: return
        // A turn without a server message id is left alone.
        val server = turn.serverMessageId ?: return
        // A blank or missing path counts as no local file.
        val localFilePresent = turn.audioPath?.takeIf { it.isNotBlank() }
            ?.let { File(it).exists() } == true

        val trip = tripRepository.getTrip(turn.tripId)
        val serverTripId = trip?.serverTripId
        // The server is checked first only when the local file is missing and the trip has a
        // positive server id; otherwise control goes straight to the refresh steps below.
        if (!localFilePresent && serverTripId != null && serverTripId > 0) {
            // Goal: if the server already has a clip, download it without invoking regenerate.
            val first = runCatching { guideApi.fetchMessageAudio(serverTripId, server) }.getOrNull()
            // Takes the first clip, in list order, that has a non-blank public id.
            val publicId = first?.clipList?.firstOrNull { !it.public_id.isNullOrBlank() }?.public_id?.trim().orEmpty()
            if (publicId.isNotEmpty()) {
                // Goal: "first clip" semantic — download exactly one clip and store it in the turn.
                val ok = runCatching { downloadInterviewClip(server, publicId) }
                    .onFailure { log.ui("interview_download_fail", "messageId=$server err=${it.message}") }
                    .getOrNull()
                if (ok != null) {
                    // Goal: persist "clips exist" + local single file path.
                    tripRepository.updateTurnHasServerAudioClips(turn.id, true)
                    tripRepository.updateTurnAudioPath(turn.id, ok.absolutePath)
                    // Best-effort repair of missing clips; its result is ignored.
                    if (first != null) repairMissingInterviewAudio(turn.tripId, server, first)
                    return
                }
            }
            // Reached when the fetch succeeded but no clip was downloaded.
            if (first != null) {
                // Goal: without a downloaded clip, try to repair the missing audio, then wait for a
                // downloadable clip.
                if (repairMissingInterviewAudio(turn.tripId, server, first)) {
                    val ok2 = withTimeoutOrNull(SERVER_TTS_TIMEOUT_MS) { awaitServerInterviewClip(serverTripId, server) } ?: return
                    tripRepository.updateTurnHasServerAudioClips(turn.id, true)
                    tripRepository.updateTurnAudioPath(turn.id, ok2.absolutePath)
                    return
                }
            }

            // Goal: if we *confirmed* the server has no clips, flip the flag off.
            // If first==null (fetch failed), do not destroy the flag.
            if (first != null && first.clipList.isEmpty()) {
                tripRepository.updateTurnHasServerAudioClips(turn.id, false)
            }
        }

        // Goal: "refresh" semantics — remove local file reference and delegate to server TTS regeneration.
        turn.audioPath?.let { path ->
            runCatching { File(path).delete() }
        }
        // The file is deleted before the path is cleared. When the turn pointed at the
        // srv_<id>_0.mp3 cache file, this makes the wait below download the new clip instead of
        // returning the old one.
        tripRepository.updateTurnAudioPath(turn.id, null)

        // Goal: ask backend to rebuild TTS for this message.
        val voice = appSettings.getTtsVoice()
        // Not wrapped in runCatching, so a failing request propagates to the caller after the path
        // has already been cleared.
        guideApi.regenerateMessageAudio(turn.tripId, server, voice)
        // The trip is read again for its server id; without one, the method returns after the
        // regeneration request.
        val trip2 = tripRepository.getTrip(turn.tripId) ?: return
        val sid = trip2.serverTripId ?: return

        // Goal: regeneration is asynchronous; wait for the new clip.
        val ok = withTimeoutOrNull(SERVER_TTS_TIMEOUT_MS) { awaitServerInterviewClip(sid, server) } ?: return
        // On timeout the turn keeps the null path set above.
        tripRepository.updateTurnAudioPath(turn.id, ok.absolutePath)
    }

    /** Re-fetches the server audio state of a message and repairs missing clips when the local playlist needs it. */
    suspend fun repairMessageAudioOnPlayback(audioPath: String) {
        // Acts only on a transcript row that plays from this exact path.
        val item = _messages.value.find { it.audioPath == audioPath } ?: return
        val haveLocal = ChatAudioActions.localPlayableClipCount(audioPath)
        val localComplete = ChatAudioActions.isLocalPlaylistComplete(audioPath)
        // ChatAudioActions weighs the planned clip count, the playable local clips and playlist
        // completeness. When it sees no need to check the server, nothing is fetched.
        if (!ChatAudioActions.shouldReconcileServerAudioOnPlay(
                item.plannedAudioClipCount,
                haveLocal,
                localComplete,
            )
        ) return

        val turn = tripRepository.getTurn(item.id) ?: return
        val msgId = turn.serverMessageId ?: return
        val trip = tripRepository.getTrip(turn.tripId) ?: return
        val serverTripId = trip.serverTripId?.takeIf { it > 0 } ?: return

        // The fetch is not caught, so network errors reach the caller, and the repair result is
        // ignored.
        val resp = guideApi.fetchMessageAudio(serverTripId, msgId)
        repairMissingInterviewAudio(turn.tripId, msgId, resp)
    }

    /** Regenerate missing interview clips before serving audio URLs. */
    private suspend fun repairMissingInterviewAudio(
        localTripId: Long,
        serverMessageId: Long,
        resp: MessageAudioResponse,
    ): Boolean {
        // Nothing is requested unless the server response reports missing clips; true means a
        // repair regeneration was sent.
        if (!resp.needsMissingAudioRepair()) return false
        val voice = appSettings.getTtsVoice()
        // Exceptions from the request propagate, and the log line is written only after it
        // returns.
        guideApi.regenerateMessageAudio(
            localTripId = localTripId,
            serverMessageId = serverMessageId,
            voice = voice,
            repairMissing = true,
        )
        log.ui(
            "interview_audio_repair",
            "messageId=$serverMessageId expected=${resp.expected_clip_count} missing=${resp.missing_clip_indexes}",
        )
        return true
    }

    suspend fun deleteMessageAudio(turnId: Long) {
        val turn = tripRepository.getTurn(turnId) ?: return
        // A failed file deletion is ignored, and the stored path is cleared either way.
        turn.audioPath?.let { runCatching { File(it).delete() } }
        tripRepository.updateTurnAudioPath(turn.id, null)
    }

    /**
     * Submits a recorded clip as the visitor's next turn.
     */
    fun submitAnswerAudio(
        audioFile: File,
        afterSilenceStop: Boolean,
        handsFree: Boolean,
        ephemeralId: Long,
    ): Boolean {
        // Returns false at once when another turn job is active. Otherwise the block below runs
        // under a new generation, and true is returned before it finishes.
        return startTurnJob { gen ->
            // Remember this turn's placeholder id so it can be cleared when the turn settles.
            activeTurnEphemeralId = ephemeralId
            // Drop clips that are not usable audio.
            if (!isUsableAudioFile(audioFile)) {
                audioFile.delete()
                clearEphemeralPlaceholdersIfCurrent(gen)
                // Hands-free mode goes back to listening silently. Otherwise the user is told why
                // nothing was sent, with wording that depends on whether silence ended the
                // recording.
                if (handsFree) {
                    resumeHandsFreeListening()
                } else {
                    // Processing is entered first, so the error below moves the state from
                    // Processing to Listening or Idle.
                    setState(InterviewPipelineState.Processing)
                    setRecoverableError(
                        if (afterSilenceStop) {
                            context.getString(R.string.interview_silence_nothing_sent)
                        } else {
                            context.getString(R.string.interview_no_speech_try_record)
                        },
                    )
                }
                return@startTurnJob
            }

            // Checked after each slow step. A turn superseded by cancelInterview or a newer turn
            // throws CancellationException here.
            ensureSubmitActive(gen)

            // The placeholder row shows the voice clip while speech is analysed and transcribed.
            showUnderstandingPlaceholder(audioFile.absolutePath)
            setState(InterviewPipelineState.Processing)

            val presence = speechPresenceAnalyzer.analyze(audioFile)
            log.ui(
                "speech_presence",
                "likely=${presence.hasLikelySpeech} substantial=${presence.hasSubstantialSpeech} " +
                    "reason=${presence.reason} durationMs=${presence.durationMs} " +
                    "peak=${presence.peakAbs} rms=${String.format("%.0f", presence.rms)} " +
                    "duty=${String.format("%.2f", presence.speechDutyCycle)}",
            )

            // The clip's length band, which feeds the silence-stop gate below.
            val band = ShortUtteranceBands.classify(presence.durationMs)

            // Second gate: a clip the analyzer finds no likely speech in is still passed to
            // uploadVoiceClipResearch, then deleted.
            if (!presence.hasLikelySpeech) {
                uploadVoiceClipResearch(audioFile, presence)
                audioFile.delete()
                clearEphemeralPlaceholdersIfCurrent(gen)
                if (handsFree) {
                    resumeHandsFreeListening()
                } else {
                    setRecoverableError(
                        if (afterSilenceStop) {
                            context.getString(R.string.interview_silence_nothing_sent)
                        } else {
                            context.getString(R.string.interview_no_speech_try_record)
                        },
                    )
                }
                return@startTurnJob
            }

            // Third gate: a long clip that ended on silence but lacks substantial speech is
            // treated like silence. Shorter bands pass on likely speech alone.
            if (
                afterSilenceStop &&
                band == ShortUtteranceBands.Band.Long &&
                !presence.hasSubstantialSpeech
            ) {
                log.ui(
                    "interview_silence_gate_local",
                    "reason=${presence.reason} speechRunMs=${presence.speechRunMs}",
                )
                uploadVoiceClipResearch(audioFile, presence)
                audioFile.delete()
                clearEphemeralPlaceholdersIfCurrent(gen)
                if (handsFree) {
                    resumeHandsFreeListening()
                } else {
                    setRecoverableError(
                        context.getString(R.string.interview_silence_nothing_sent),
                    )
                }
                return@startTurnJob
            }

            ensureSubmitActive(gen)

            // Engine label sent with the research upload; it stays empty unless the cloud route is
            // chosen.
            var sttPath = ""
            val routed = shortSttCoordinator.resolve(
                audioFile,
                presence,
                runId,
                voiceSession.lastCaptureMetrics?.routeLog(),
                handsFree,
            )
            // The coordinator either aborts with a message for the user or routes to cloud
            // transcription. The cloud route carries a draft transcript that is also attached to
            // the research upload.
            val sherpaDraft = when (routed) {
                is ShortSttCoordinator.ResolveResult.Abort -> {
                    clearEphemeralPlaceholdersIfCurrent(gen)
                    if (handsFree) {
                        resumeHandsFreeListening()
                    } else {
                        setRecoverableError(routed.message)
                    }
                    return@startTurnJob
                }

                is ShortSttCoordinator.ResolveResult.UseCloud -> {
                    sttPath = "openai_cloud"
                    routed.sherpaText
                }
            }

            // Cloud transcription receives the file, the run id and the coordinator's draft text.
            var transcription = guideApi.transcribe(audioFile, "", runId, routed.sherpaText)
            // When the coordinator flags a hands-free wake phrase, the phrase is removed, and a
            // transcript that held only the wake phrase ends the turn as not understood.
            if (routed.stripWake) {
                transcription = HandsFreeWakePhrase.stripIfPresent(transcription)
                if (transcription.isBlank()) {
                    clearEphemeralPlaceholdersIfCurrent(gen)
                    if (handsFree) {
                        resumeHandsFreeListening()
                    } else {
                        setRecoverableError(
                            context.getString(R.string.stt_abort_not_understood),
                        )
                    }
                    return@startTurnJob
                }
            }

            // The research upload carries the cloud transcript only when the cloud route was used.
            uploadVoiceClipResearch(
                audioFile,
                presence,
                appTranscript = if (sttPath == "openai_cloud") transcription else null,
                sherpaTranscript = sherpaDraft,
                sttEngine = sttPath,
            )

            ensureSubmitActive(gen)

            // A garbled transcript ends the turn, silently in hands-free mode and with an error
            // otherwise.
            if (rejectTranscription(transcription, false, handsFree)) {
                clearEphemeralPlaceholdersIfCurrent(gen)
                return@startTurnJob
            }

            // The placeholder now shows the transcribed text at the preparing stage.
            fillUnderstandingPlaceholder(transcription)

            // The clip path travels with the answer so the promoted user row can play it.
            processUserAnswer(
                transcription,
                audioFile.absolutePath,
                gen,
            )
        }
    }

    /** Resends a failed user turn. */
    fun resendLastFailedAnswer() {
        // Resends only when the last durable row is an assistant service-trouble message; any
        // other final row makes this a no-op.
        val trouble = GuideServiceUnavailable.serviceTroubleBodyVariants(context)
        val durable = _messages.value.filterNot { isEphemeralRow(it.id) }
        val lastAssistant = durable.lastOrNull() ?: return
        if (
            lastAssistant.role == "assistant" &&
            GuideServiceUnavailable.isServiceTrouble(lastAssistant.text, trouble)
        ) {
            // The most recent user row is resent with its text and audio path. promoteUser is
            // false because that row is already in the transcript.
            val lastUser = durable.lastOrNull { it.role == "user" } ?: return
            startTurnJob { gen ->
                setState(InterviewPipelineState.Processing)
                // Trouble rows are removed before processUserAnswer builds the history, so they
                // are not sent to the guide.
                dropTrailingServiceTrouble(trouble)
                processUserAnswer(lastUser.text, lastUser.audioPath, gen, false)
            }
            return
        }
    }

    /** Remove trailing assistant service-trouble rows before a resend. */
    private fun dropTrailingServiceTrouble(trouble: Set<String>) {
        // Drops rows from the end while they are assistant service-trouble messages, so [user,
        // trouble, trouble] becomes [user]. It stops at the first other row.
        var list = _messages.value
        while (true) {
            val last = list.lastOrNull() ?: break
            if (last.role != "assistant") break
            if (!GuideServiceUnavailable.isServiceTrouble(last.text, trouble)) break
            list = list.dropLast(1)
        }
        if (list.size != _messages.value.size) {
            _messages.value = list
        }
    }

    // ─── User actions ───

    fun submitAnswerText(
        text: String,
        imageFile: File? = null,
        mediaId: Long? = null,
        imagePath: String? = null,
        ephemeralId: Long = -100L,
    ): Boolean {
        val trimmed = text.trim()
        // Empty text is allowed only with a photo or media id, and a photo-only message gets a
        // stock label as its transcript body.
        if (trimmed.isBlank() && imageFile == null && mediaId == null) return false
        val transcriptBody = trimmed.ifBlank { context.getString(R.string.msg_photo_label) }
        return startTurnJob { gen ->
            activeTurnEphemeralId = ephemeralId
            showSendingPlaceholder(transcriptBody, imageFile?.absolutePath ?: imagePath)
            setState(InterviewPipelineState.Processing)
            // The garble check applies only to messages without a photo.
            if (imageFile == null && TranscriptionValidator.isGarbled(trimmed, false)) {
                clearEphemeralPlaceholdersIfCurrent(gen)
                // Uses this turn's own generation, so the error is dropped if a newer turn has
                // started.
                setRecoverableError(gen, context.getString(R.string.stt_abort_not_understood))
                return@startTurnJob
            }
            ensureSubmitActive(gen)
            processUserAnswer(
                transcription = transcriptBody,
                audioPath = null,
                gen = gen,
                imageFile = imageFile,
                mediaId = mediaId,
            )
        }
    }

    fun onRecordingStarted() {
        val s = _state.value
        // Recording cannot override a turn being processed or a reply being played.
        if (s is InterviewPipelineState.Processing || s is InterviewPipelineState.Speaking) return
        setState(InterviewPipelineState.Recording)
    }

    fun onRecordingCancelled() {
        if (_state.value is InterviewPipelineState.Recording) {
            setState(InterviewPipelineState.Listening)
        }
    }

    fun onQuestionPlaybackComplete() {
        // Reacts only while Speaking, so duplicate or late completion callbacks are ignored.
        if (_state.value !is InterviewPipelineState.Speaking) return
        // A completing reply ends the session here: realtime is unsubscribed and the merged draft
        // is delivered with Complete.
        if (interviewCompletePending) {
            interviewCompletePending = false
            unsubscribeTripRealtime()
            setState(InterviewPipelineState.Complete(_draft.value))
        } else {
            setState(InterviewPipelineState.Listening)
        }
    }

    fun cancelInterview() {
        // Invalidate any in-flight submit so a late result is ignored after the session is torn down.
        submitGeneration.incrementAndGet()
        job?.cancel()
        job = null
        _pipelineRunning.value = false
        conversationObserverJob?.cancel()
        conversationObserverJob = null
        interviewCompletePending = false
        pendingUserAudio = null
        unsubscribeTripRealtime()
        tripId = null
        // The state is set directly rather than through setState, so the teardown runs no
        // transition log, keep-alive sync or cue.
        _state.value = InterviewPipelineState.Idle
        _messages.value = emptyList()
        _draft.value = TourDraft()
    }

    // ─── Core interview turn ───

    private suspend fun processUserAnswer(
        transcription: String,
        audioPath: String?,
        gen: Int,
        promoteUser: Boolean = true,
        imageFile: File? = null,
        mediaId: Long? = null,
    ) {
        ensureSubmitActive(gen)
        // Resolves the media id to send. A new photo is uploaded first under the uploading stage,
        // and a null upload id fails the turn with an exception; without a photo, the given media
        // id passes through.
        val uploadedMediaId = when {
            imageFile != null -> {
                patchActiveUserDelivery(TurnUserDeliveryStage.UPLOADING)
                val currentTripId = requireTripId()
                val id = tripMessageSync.uploadImageForTurn(currentTripId, imageFile)
                    ?: error("Couldn't upload photo")
                patchActiveUserDelivery(TurnUserDeliveryStatus.afterPhotoUpload())
                id
            }

            else -> {
                if (promoteUser) patchActiveUserDelivery(TurnUserDeliveryStage.PREPARING)
                mediaId
            }
        }

        // Promotion must come before the history is built so that the new user row is part of the
        // turns sent below.
        if (promoteUser) {
            promoteUserPlaceholder(
                text = transcription,
                audioPath = audioPath,
                imagePath = imageFile?.absolutePath,
            )
        }
        // Rows [assistant, user, assistant, new user] become four TurnDtos with a user count of 2;
        // placeholder rows never reach the request.
        val turns = _messages.value
            .filterNot { isEphemeralRow(it.id) }
            .map { TurnDto(role = it.role, text = it.text) }

        // Number of user answers so far, excluding ephemeral rows.
        val userTurnCount = turns.count { it.role == "user" }

        val isOpener = false

        // Makes sure this trip's realtime channel is subscribed before the turn runs.
        ensureTripRealtime()
        ensureSubmitActive(gen)
        // Cancellation is rethrown untouched, so a superseded run does not clear placeholders now
        // owned by a newer turn. Other failures clear this turn's placeholders if it is still
        // current, then propagate.
        val result = try {
            runInterviewTurn(
                tripId = requireTripId(),
                turns = turns,
                draft = _draft.value.toDto(),
                userAnswerCount = userTurnCount,
                isOpening = isOpener,
                runId = runId,
                synthesizeAudio = !audioMuted,
                mediaId = uploadedMediaId,
                userAudioPath = audioPath,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            clearEphemeralPlaceholdersIfCurrent(gen)
            throw e
        }
        ensureSubmitActive(gen)
        handleAssistantTurn(result, gen)
    }

    private fun nextMessageId(): Long {
        // Ids [-5, 3, 7] give 8, while an empty list or only placeholder ids give 1, so new ids
        // stay positive.
        val maxId = _messages.value.maxOfOrNull { it.id } ?: 0L
        return (maxId + 1L).coerceAtLeast(1L)
    }

    private fun showSendingPlaceholder(text: String, imagePath: String? = null) {
        // The first delivery stage depends on whether a photo must be uploaded; typed sends never
        // include a speech-to-text step.
        val stage = TurnUserDeliveryStatus.onPipelineStart(
            hasPhotoUpload = imagePath != null,
            hasAudioStt = false,
        )
        upsertEphemeral(
            ChatMessageItem(
                id = activeTurnEphemeralId,
                role = "user",
                text = text,
                imagePath = imagePath,
                deliveryStatus = userDeliveryCopy(stage),
                deliveryStage = stage,
            ),
        )
        log.ui("interview_sending_placeholder", "len=${text.length}")
    }

    private fun showUnderstandingPlaceholder(audioPath: String?) {
        upsertEphemeral(
            ChatMessageItem(
                id = activeTurnEphemeralId,
                role = "user",
                text = context.getString(R.string.msg_voice_message),
                audioPath = audioPath,
                deliveryStatus = userDeliveryCopy(TurnUserDeliveryStage.SPEECH_TO_TEXT),
                deliveryStage = TurnUserDeliveryStage.SPEECH_TO_TEXT,
            ),
        )
        log.ui("interview_understanding_placeholder", "audio=${audioPath != null}")
    }

    fun showPendingUserTurn(
        ephemeralId: Long,
        text: String,
        imagePath: String? = null,
        audioPath: String? = null,
    ) {
        upsertEphemeral(
            ChatMessageItem(
                id = ephemeralId,
                role = "user",
                text = text,
                audioPath = audioPath,
                imagePath = imagePath,
                deliveryStatus = userDeliveryCopy(TurnUserDeliveryStage.QUEUED),
                deliveryStage = TurnUserDeliveryStage.QUEUED,
            ),
        )
        log.ui("interview_turn_pending", "id=$ephemeralId len=${text.length}")
    }

    /**
     * Maps each delivery stage to its localized status line. There is no else branch, so a new
     * stage needs its own branch here.
     */
    private fun userDeliveryCopy(stage: TurnUserDeliveryStage): String =
        when (stage) {
            TurnUserDeliveryStage.QUEUED -> context.getString(R.string.msg_queued)
            TurnUserDeliveryStage.UPLOADING -> context.getString(R.string.msg_uploading)
            TurnUserDeliveryStage.SPEECH_TO_TEXT -> context.getString(R.string.msg_speech_to_text)
            TurnUserDeliveryStage.PREPARING -> context.getString(R.string.msg_preparing)
            TurnUserDeliveryStage.WAITING_FOR_ANSWER -> context.getString(R.string.msg_waiting_for_answer)
        }

    /**
     * Rewrites only the active placeholder row; if that row is gone, the list is rebuilt
     * unchanged.
     */
    private fun patchActiveUserDelivery(stage: TurnUserDeliveryStage) {
        val status = userDeliveryCopy(stage)
        _messages.value =
            _messages.value.map { item ->
                if (item.id == activeTurnEphemeralId) {
                    TurnUserDeliveryStatus.withStage(item, stage, status)
                } else {
                    item
                }
            }
    }

    /**
     * A blank transcript leaves the placeholder as it is.
     */
    private fun fillUnderstandingPlaceholder(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        val preparingStatus = userDeliveryCopy(TurnUserDeliveryStage.PREPARING)
        _messages.value =
            _messages.value.map { item ->
                if (item.id == activeTurnEphemeralId) {
                    item.copy(
                        text = trimmed,
                        deliveryStatus = preparingStatus,
                        deliveryStage = TurnUserDeliveryStage.PREPARING,
                    )
                } else {
                    item
                }
            }
    }

    private fun fillPreparingPlaceholder(
        userText: String,
        audioPath: String?,
        placeMentions: List<PlaceMentionUi> = emptyList(),
    ) {
        Triple(userText, audioPath, placeMentions)
        // Only the row with id -5 is removed from the transcript.
        _messages.value = _messages.value.filter { it.id != -5L }
    }

    /**
     * Same removal, but skipped once the generation has moved on.
     */
    private fun clearPreparingPlaceholderIfCurrent(gen: Int) {
        if (submitGeneration.get() != gen) return
        val before = _messages.value
        val after = before.filterNot { it.id == -5L }
        if (after.size != before.size) {
            _messages.value = after
        }
    }

    fun clearPendingUserTurn(ephemeralId: Long) {
        // Removes the row with the given placeholder id, if present.
        _messages.update { list -> list.filterNot { it.id == ephemeralId } }
    }

    private fun upsertEphemeral(item: ChatMessageItem) {
        // Replacing by id keeps one row per placeholder id and moves the updated row to the end.
        _messages.update { current ->
            val without = current.filterNot { it.id == item.id }
            without + item
        }
    }

    // -5 is the id of the preparing-answer placeholder row
    private fun isEphemeralRow(id: Long): Boolean =
        id == -5L || GuideTurnQueue.isSendingPlaceholderId(id)

    /**
     * Removes both the active turn's placeholder and the -5 row in one write, and skips the write
     * when neither exists.
     */
    private fun clearEphemeralPlaceholders() {
        val before = _messages.value
        val after = before.filterNot { it.id == activeTurnEphemeralId || it.id == -5L }
        if (after.size != before.size) {
            _messages.value = after
        }
    }

    private fun clearEphemeralPlaceholdersIfCurrent(gen: Int) {
        if (submitGeneration.get() != gen) return
        clearEphemeralPlaceholders()
    }

    private fun promoteUserPlaceholder(
        text: String,
        audioPath: String?,
        imagePath: String? = null,
    ) {
        // The promoted row gets a positive id, so the next stored-row merge replaces it with the
        // rows from storage instead of keeping it.
        val id = nextMessageId()
        // Voice clips are stashed so the matching stored turn, once it appears, can receive the
        // path.
        if (audioPath != null && File(audioPath).exists()) {
            pendingUserAudio =
                PendingUserAudio(
                    text = text.trim(),
                    audioPath = audioPath,
                    createdAt = System.currentTimeMillis(),
                )
        }
        val durationMs = audioPath?.let(AudioFileDuration::durationMs)
        val item =
            ChatMessageItem(
                id = id,
                role = "user",
                text = text,
                audioPath = audioPath,
                durationMs = durationMs,
                imagePath = imagePath,
                deliveryStatus = userDeliveryCopy(TurnUserDeliveryStage.WAITING_FOR_ANSWER),
                deliveryStage = TurnUserDeliveryStage.WAITING_FOR_ANSWER,
            )
        // The active placeholder and the -5 row give way to the promoted row, which is appended at
        // the end.
        val withoutEphemeral =
            _messages.value.filterNot {
                it.id == activeTurnEphemeralId ||
                    it.id == -5L
            }
        _messages.value = withoutEphemeral + item
    }

    /**
     * On the JVM, java.util.concurrent.CancellationException is the type coroutines treat as
     * cancellation, so this unwinds the turn as cancelled rather than failed.
     */
    private fun ensureSubmitActive(gen: Int) {
        if (submitGeneration.get() != gen) {
            throw CancellationException("interview submit superseded")
        }
    }

    /**
     * Applies one guide reply by merging the draft and deciding on completion. The turn then ends
     * as text only (Listening or Complete) or as Speaking with a clip from the result or from the
     * server.
     */
    private suspend fun handleAssistantTurn(
        result: InterviewTurnResult,
        gen: Int,
    ) {
        val response = result.response
        // Only a valid answer updates the draft.
        if (!response.invalid_answer) {
            _draft.value = _draft.value.mergeFrom(response)
        }
        // Completion waits on confirmation: interview_complete with awaiting_confirm keeps the
        // session open for another answer.
        interviewCompletePending = response.interview_complete && !response.awaiting_confirm
        if (!response.interview_complete) {
            val open = response.interview_incomplete_rationale?.trim().orEmpty()
                .ifEmpty { "(missing interview_incomplete_rationale)" }
            log.ui(
                "interview_open_rationale",
                "complete=false awaiting_confirm=${response.awaiting_confirm} rationale=$open",
            )
        }
        val tMode = response.transport_mode?.trim().orEmpty()
        if (tMode.isNotEmpty()) {
            val rat = response.transport_mode_rationale?.trim().orEmpty()
                .ifEmpty { "(missing transport_mode_rationale)" }
            log.ui("interview_transport_rationale", "mode=$tMode rationale=$rat")
        }

        val spoken = response.spoken_text.trim()
        if (spoken.isEmpty()) {
            // Nothing speakable: dismiss this turn's placeholder and report it.
            clearPreparingPlaceholderIfCurrent(gen)
            setRecoverableError(
                context.getString(R.string.interview_guide_nothing_to_say),
            )
            return
        }

        // After a confirming thumbs-up, the reply is shown as text only.
        if (interviewCompletePending && spoken.isThumbsUpOnly()) {
            fillPreparingPlaceholder(spoken, null, response.assistant_message?.place_mentions.toPlaceMentionUi())
            resumeAfterAssistantText()
            return
        }

        // Text-only mode: the turn stays in the transcript, but no audio is played.
        if (audioMuted) {
            fillPreparingPlaceholder(spoken, null, response.assistant_message?.place_mentions.toPlaceMentionUi())
            resumeAfterAssistantText()
            return
        }

        // The -5 row is cleared before any audio wait.
        val placeMentions = response.assistant_message?.place_mentions.toPlaceMentionUi()
        fillPreparingPlaceholder(spoken, null, placeMentions)

        // Audio comes from the turn result when present; otherwise a wait happens only for a reply
        // flagged awaitServerAudio.
        val audioFile = result.audioFile ?: run {
            var fetchedAudio: File? = null
            if (result.awaitServerAudio) {
                // Wait for the server-made clip, marking the message pending meanwhile.
                val messageId = response.assistant_message?.id
                val clipTripId = requireTripId()
                val clipTrip = tripRepository.getTrip(clipTripId)
                val serverTripId = clipTrip?.serverTripId
                // The wait needs the server message id and a positive server trip id. Without them
                // nothing is fetched, and the reply ends as text.
                if (messageId != null && serverTripId != null && serverTripId > 0) {
                    log.ui("interview_await_server_tts", "messageId=$messageId")
                    _pendingAudioServerMessageIds.value = _pendingAudioServerMessageIds.value + messageId
                    try {
                        // With two arguments, this resolves to the polling overload, because
                        // Kotlin prefers the candidate that needs no default arguments. The wait
                        // is bounded here by the 120 s timeout.
                        fetchedAudio = withTimeoutOrNull(SERVER_TTS_TIMEOUT_MS) { awaitServerInterviewClip(serverTripId, messageId) }
                    } finally {
                        _pendingAudioServerMessageIds.value = _pendingAudioServerMessageIds.value - messageId
                    }
                }
                if (fetchedAudio == null) {
                    // Audio is optional; the text stays in the transcript.
                    log.ui("interview_guide_audio_unavailable", "messageId=$messageId textShown=true")
                    // The error sets Listening or Idle, then resumeAfterAssistantText settles on
                    // Listening or Complete, so the resume decides the final state.
                    if (!audioMuted) {
                        setRecoverableError(
                            context.getString(R.string.interview_guide_audio_failed),
                        )
                    }
                    // Keep the conversation going even without audio.
                    resumeAfterAssistantText()
                    return
                }
            }
            // A reply that has no clip and no server audio to wait for is reported as having
            // nothing to say.
            if (fetchedAudio == null) {
                setRecoverableError(
                    context.getString(R.string.interview_guide_nothing_to_say),
                )
                resumeAfterAssistantText()
                return
            }
            fetchedAudio
        }

        // Store the audio path on the saved turn that matches the server message.
        val assistantMessage = response.assistant_message
        // The stored turn matching the server message gets the clip path. If no such turn is
        // found, only the in-memory row below is patched.
        if (assistantMessage != null) {
            val turn = tripRepository.findTurnByServerMessageId(requireTripId(), assistantMessage.id)
            if (turn != null) {
                tripRepository.updateTurnAudioPath(turn.id, audioFile.absolutePath)
            }
        }
        patchLastAssistantAudioPath(audioFile.absolutePath)
        // Speaking hands playback to the UI, and onQuestionPlaybackComplete moves on afterwards.
        setState(
            InterviewPipelineState.Speaking(
                spoken,
                audioFile.absolutePath,
            ),
        )
    }

    /**
     * Realtime variant: waits for a chapter_audio_ready event for this message that carries a
     * public id, then downloads that clip. It returns null after timeoutMs.
     */
    private suspend fun awaitServerInterviewClip(
        serverTripId: Long,
        serverMessageId: Long,
        timeoutMs: Long = SERVER_TTS_TIMEOUT_MS,
    ): File? {
        ensureSubscribed(serverTripId)
        var emptyCompleteSinceMs: Long? = null
        var regenAttempted = false
        return withTimeoutOrNull(timeoutMs) {
            coroutineScope {
                // Waits on the realtime channel for this message's clip; a finished turn
                // without audio gets a single regeneration request.
                val ready = tripRealtime.events.first { event ->
                    if (event.type != "chapter_audio_ready" || event.trip_id != serverTripId || event.message_id != serverMessageId) {
                        return@first false
                    }
                    if (!event.public_id.isNullOrBlank()) return@first true
                    // An event for this message without a public id triggers one regeneration
                    // request. The request runs in a child coroutine so the event wait continues,
                    // and later empty events are only skipped.
                    if (emptyCompleteSinceMs == null) emptyCompleteSinceMs = System.currentTimeMillis()
                    if (!regenAttempted) {
                        regenAttempted = true
                        launch { guideApi.regenerateMessageAudio(requireTripId(), serverMessageId, appSettings.getTtsVoice()) }
                    }
                    false
                }
                // The predicate accepts only events with a non-blank public id. coroutineScope
                // also waits for the regeneration child before it returns.
                downloadInterviewClip(serverMessageId, ready.public_id!!)
            }
        }.also {
            if (it == null) log.ui("interview_server_tts_timeout", "messageId=$serverMessageId")
        }
    }

    private fun patchLastAssistantAudioPath(audioPath: String) {
        val list = _messages.value
        // Patches the newest assistant row in memory; with none, nothing changes.
        val idx = list.indexOfLast { it.role == "assistant" }
        if (idx < 0) return
        _messages.value = list.mapIndexed { i, m ->
            if (i == idx) m.copy(audioPath = audioPath) else m
        }
    }

    @Throws(ApiException::class, FileNotFoundException::class)
    internal suspend fun downloadInterviewClip(serverMessageId: Long, publicId: String): File {
        // There is one cached file per message, for clip index 0: message 42 maps to
        // interview/srv_42_0.mp3 under the cache directory. An existing file of at least 2048
        // bytes is returned without a network call.
        val dir = File(context.cacheDir, "interview").apply { mkdirs() }
        val dest = File(dir, "srv_${serverMessageId}_0.mp3")
        if (dest.exists() && dest.length() >= MIN_AUDIO_FILE_BYTES) return dest
        return guideApi.downloadMediaByPublicId(publicId, dest)
    }

    private suspend fun ensureTripRealtime() {
        // Needs a local trip, and failures from ensureServerTripId propagate to the caller.
        val localId = tripId ?: return
        val serverId = tripSync.ensureServerTripId(localId)
        ensureSubscribed(serverId)
    }

    private fun ensureSubscribed(serverTripId: Long) {
        val prev = subscribedServerTripId
        // Switching trips unsubscribes the previous one first, while the same id is a no-op, so
        // repeated calls subscribe only once.
        if (prev != null && prev != serverTripId) {
            tripRealtime.unsubscribe(prev)
        }
        if (subscribedServerTripId == serverTripId) return
        tripRealtime.subscribe(serverTripId)
        subscribedServerTripId = serverTripId
        log.ui("interview_ws_subscribe", "serverTripId=$serverTripId")
    }

    private fun unsubscribeTripRealtime() {
        val sub = subscribedServerTripId
        if (sub != null) {
            tripRealtime.unsubscribe(sub)
            log.ui("interview_ws_unsubscribe", "serverTripId=$sub")
        }
        // Cleared even when nothing was subscribed.
        subscribedServerTripId = null
    }

    private fun resumeAfterAssistantText() {
        // Text-only counterpart of onQuestionPlaybackComplete that does not require the Speaking
        // state.
        if (interviewCompletePending) {
            interviewCompletePending = false
            unsubscribeTripRealtime()
            setState(InterviewPipelineState.Complete(_draft.value))
        } else {
            setState(InterviewPipelineState.Listening)
        }
    }

    internal fun appendMessage(item: ChatMessageItem) {
        // A row with id 0 gets the next positive id, and any other id is kept.
        val withId = if (item.id != 0L) item else item.copy(id = nextMessageId())
        _messages.update { it + withId }
    }

    /**
     * Appends an assistant Spotify approval line, with its clip duration when [audioPath] is given.
     */
    fun appendSpotifyApprove(text: String, audioPath: String?) {
        if (text.isBlank()) return
        appendMessage(
            ChatMessageItem(
                role = "assistant",
                text = text,
                audioPath = audioPath,
                durationMs = audioPath?.let { AudioFileDuration.durationMs(it) },
            ),
        )
        log.ui("interview_spotify_approve", "hasAudio=${audioPath != null}")
    }

    /** True while the pipeline is flagged running or the current job is still active. */
    fun isPipelineJobActive(): Boolean = _pipelineRunning.value || job?.isActive == true

    /**
     * Cancels any running job and starts a new tracked one.
     */
    private fun startJob(block: suspend () -> Unit) {
        // Unlike startTurnJob, this neither checks the busy flag nor bumps the generation.
        job?.cancel()
        launchJob(block)
    }

    /**
     * Starts one turn job and bumps [submitGeneration] once.
     * Returns `false` without bumping if a job is already active.
     */
    private fun startTurnJob(block: suspend (generation: Int) -> Unit): Boolean {
        // The busy check covers both the flag and the job, so a second tap during processing
        // returns false and starts nothing.
        if (isPipelineJobActive()) {
            log.ui("interview_turn_busy_skip", "")
            return false
        }
        val gen = submitGeneration.incrementAndGet()
        launchJob { block(gen) }
        return true
    }

    private fun launchJob(block: suspend () -> Unit) {
        _pipelineRunning.value = true
        // Created lazily so that job is assigned before the coroutine begins running.
        job = scope.launch(start = CoroutineStart.LAZY) { runInterviewJob(this@InterviewRepository, block) }
        job?.start()
    }

    private fun setState(state: InterviewPipelineState) {
        val from = _state.value
        _state.value = state
        // Logs every call, including same-state repeats, then lets the keep-alive and the cue
        // player react to the from/to pair.
        log.ui("interview_state", state::class.simpleName ?: "unknown")
        pipelineKeepAlive.syncInterview(state)
        stageCuePlayer.playForInterviewTransition(from, state)
    }

    private fun resumeHandsFreeListening() {
        // Listening once any assistant row exists, otherwise Idle.
        val hasTranscript = _messages.value.any { it.role == "assistant" }
        setState(
            if (hasTranscript) InterviewPipelineState.Listening else InterviewPipelineState.Idle,
        )
    }

    /**
     * Surfaces [message] for the current turn generation; a message from a generation that
     * has since been superseded is dropped.
     */
    internal fun setRecoverableError(message: String) {
        setRecoverableError(submitGeneration.get(), message)
    }

    internal fun setRecoverableError(gen: Int, message: String) {
        // An outdated generation skips both the placeholder clearing and the message. For the
        // current turn, placeholders are cleared before the notice is shown.
        clearEphemeralPlaceholdersIfCurrent(gen)
        if (submitGeneration.get() != gen) return
        _message.value = message
        val hasTranscript = _messages.value.any { it.role == "assistant" }
        setState(
            if (hasTranscript) InterviewPipelineState.Listening else InterviewPipelineState.Idle,
        )
    }

    internal suspend fun handleBudgetExhausted(error: ApiException? = null) {
        // The budget notice becomes both a one-shot message and an assistant row with the canned
        // clip when one is cached; the clip plays only when unmuted.
        val text = BudgetExhaustedCopy.message(context, error)
        val canned = cannedIntroPlayer.prepareCached(CannedIntroKind.BudgetExhausted)
        _message.value = text
        appendMessage(
            ChatMessageItem(
                role = "assistant",
                text = text,
                audioPath = canned?.audioFile?.absolutePath,
            ),
        )
        if (canned != null && !audioMuted) {
            setState(InterviewPipelineState.Speaking(text, canned.audioFile.absolutePath))
        } else {
            resumeHandsFreeListening()
        }
    }

    internal suspend fun handleServiceTrouble() {
        // Same flow for service trouble: the variant's index selects the matching canned clip. The
        // combined text is what resendLastFailedAnswer later recognises as a trouble row.
        val variant = GuideServiceUnavailable.pickServiceTrouble(context)
        val canned = cannedIntroPlayer.prepareServiceTrouble(variant.index)
        _message.value = variant.combined
        appendMessage(
            ChatMessageItem(
                role = "assistant",
                text = variant.combined,
                audioPath = canned?.audioFile?.absolutePath,
            ),
        )
        if (canned != null && !audioMuted) {
            setState(InterviewPipelineState.Speaking(variant.combined, canned.audioFile.absolutePath))
        } else {
            resumeHandsFreeListening()
        }
    }

    /**
     * Stash that links a just-sent voice answer to its future stored row by trimmed text and
     * creation time in milliseconds.
     */
    private data class PendingUserAudio(
        val text: String,
        val audioPath: String,
        val createdAt: Long,
    )

    private fun isUsableAudioFile(audioFile: File): Boolean =
        audioFile.exists() && audioFile.length() >= MIN_AUDIO_UPLOAD_BYTES

    private fun uploadVoiceClipResearch(
        audioFile: File,
        speechPresence: SpeechPresenceAnalyzer.Result,
        appTranscript: String? = null,
        sherpaTranscript: String? = null,
        sttEngine: String? = null,
    ) {
        // Hands the clip, capture metrics and presence result to the uploader on the interview
        // channel, without a trip id.
        voiceClipUploader.uploadAsync(
            file = audioFile,
            metrics = voiceSession.lastCaptureMetrics,
            presence = speechPresence,
            channel = "interview",
            tripId = null,
            transcript = appTranscript,
            sherpaTranscript = sherpaTranscript,
            sttPath = sttEngine,
        )
    }

    private fun rejectTranscription(
        transcription: String,
        afterSilenceStop: Boolean,
        handsFree: Boolean,
    ): Boolean {
        // Hands-free mode resumes listening silently, and otherwise the user is asked to speak
        // again. A true result means the turn must stop.
        if (!TranscriptionValidator.isGarbled(transcription)) return false
        if (handsFree) {
            resumeHandsFreeListening()
            return true
        }
        setRecoverableError(context.getString(R.string.stt_abort_try_speaking_again))
        return true
    }

    /**
     * Throws IllegalStateException with this message when no trip is set.
     */
    internal fun requireTripId(): Long = checkNotNull(tripId) { "Interview trip id required" }

    // Emoji variation selectors are stripped so both thumbs-up presentations compare equal.
    private fun String.isThumbsUpOnly(): Boolean =
        trim().replace("\uFE0F", "").replace("\uFE0E", "") == "\uD83D\uDC4D"
}
