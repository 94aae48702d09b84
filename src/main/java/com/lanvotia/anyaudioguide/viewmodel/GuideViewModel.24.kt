package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionConfig
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.audio.shortstt.HandsFreeWakePhrase
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStatus
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * Coordinates guide voice capture for the active trip. It routes each finished clip to the offline
 * queue, the guest chat, or a guide turn, depending on connectivity and membership role.
 */
class GuideViewModel(
    private val context: Context,
    private val guideRepository: GuideRepository,
    private val voiceSession: VoiceSessionController,
    private val networkMonitor: NetworkMonitor,
    private val guideApi: GuideApi,
    private val speechPresenceAnalyzer: SpeechPresenceAnalyzer,
    private val shortSttCoordinator: ShortSttCoordinator,
    private val tripMessageSync: TripMessageSync,
    private val voiceClipUploader: VoiceClipUploader,
    private val log: AppLogger,
    private val handsFreeSilenceMs: StateFlow<Long>,
) : ViewModel() {

    /**
     * True while the current capture was started during an in-flight guide turn.
     */
    private var overlapCapture = false
    private var tapToSpeakEnabled = false

    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message.asStateFlow()
    /**
     * With one buffer slot, tryEmit succeeds without suspending while a collector is attached.
     * With no collector, the event is dropped.
     */
    private val _headsetPermissionNeeded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val _pendingImagePath = MutableStateFlow<String?>(null)
    private val _handsFreeEnabled = MutableStateFlow(false)

    private companion object {
        // Ephemeral id of the "understanding…" placeholder bubble.
        private const val UNDERSTANDING_PLACEHOLDER_ID = -3L
    }

    /**
     * Returns true only when the mic actually started. A missing mic permission emits a permission
     * request and shows a message.
     */
    fun onRecordStart(): Boolean {
        val online = networkMonitor.isOnline.value
        val pendingImage = _pendingImagePath.value != null
        log.ui("record_start_requested", "online=$online pendingImage=$pendingImage")

        val allowOverlap = isGuideTurnInFlight()
        // In hands-free mode a capture can be started here only while a guide turn is in flight;
        // otherwise this returns false and the mic stays off.
        if (_handsFreeEnabled.value && !allowOverlap) return false
        if (!tapToSpeakEnabled && !_handsFreeEnabled.value) return false
        if (!hasMicPermission()) {
            _headsetPermissionNeeded.tryEmit(Unit)
            _message.value = context.getString(R.string.guide_mic_required_record)
            return false
        }
        // Skipped when overlapping, since the turn already in flight would otherwise block the new
        // capture.
        if (!allowOverlap) {
            if (!canStartGuideRequest()) return false
        }
        // Set only after every check has passed, so a rejected start leaves the previous value.
        overlapCapture = allowOverlap

        val config = if (_handsFreeEnabled.value) {
            // The silence timeout is read once, when the capture starts. Later changes apply only
            // to the next capture.
            VoiceSessionConfig.activeTripHandsFree.copy(silenceMs = handsFreeSilenceMs.value)
        } else {
            VoiceSessionConfig.activeTripTapToSpeak
        }

        voiceSession.claim("guide", config)
        // A start failure is caught so the overlap flag is rolled back and the user is told. The
        // claim is made before start so the session knows the holder.
        val started = runCatching { voiceSession.start("guide") }.isSuccess
        if (!started) {
            overlapCapture = false
            _message.value = context.getString(R.string.msg_could_not_start_mic)
            return false
        }
        // Only a fresh turn notifies the repository, so the state of an in-flight turn is not
        // reset by an overlapping capture.
        if (!allowOverlap) {
            guideRepository.onRecordingStarted()
        }
        return true
    }

    fun onRecordStop() {
        finishRecording()
    }

    /**
     * Stops the guide capture and routes the clip. quiet suppresses user messages, and
     * afterSilenceStop marks a capture ended by the silence timer.
     */
    private fun finishRecording(
        autoMessage: String? = null,
        quiet: Boolean = false,
        afterSilenceStop: Boolean = false,
        expectedMode: VoiceInputMode? = null,
    ) {
        // Returns silently unless this holder owns a running capture with a known mode, so
        // repeated stop calls are harmless.
        if (!voiceSession.isHeldBy("guide")) return
        if (!voiceSession.isRecording) return
        val mode = voiceSession.activeMode() ?: return
        // expectedMode lets a caller stop only the kind of capture it was waiting for. A mismatch
        // is a silent no-op.
        if (expectedMode != null && mode != expectedMode) return
        log.ui("record_stop_requested", "mode=$mode auto=${autoMessage != null} quiet=$quiet afterSilence=$afterSilenceStop")
        val trip = _activeTrip.value
        // Without an active trip there is nowhere to send the clip, so it is stopped and
        // discarded.
        if (trip == null) {
            guideRepository.onRecordingCancelled()
            voiceSession.stop("guide")
            return
        }

        val audio = voiceSession.stop("guide")
        // A null clip means the session produced nothing usable. Hands-free and quiet stops stay
        // silent so they do not nag the user.
        if (audio == null) {
            guideRepository.onRecordingCancelled()
            // Hands-free failures are never shown as messages because the loop restarts on its
            // own.
            if (!quiet && mode != VoiceInputMode.HandsFree) {
                _message.value = autoMessage ?: context.getString(R.string.msg_no_speech_try_record)
            }
            log.ui("record_rejected", "quiet=$quiet")
            return
        }
        if (autoMessage != null && mode != VoiceInputMode.HandsFree) {
            _message.value = autoMessage
        }
        // A wake phrase is required only for hands-free captures that ended on silence;
        // tap-to-speak and manual stops skip it.
        val requireWakePhrase = afterSilenceStop && mode == VoiceInputMode.HandsFree

        // The turn is tied to the stop marked "CURRENT". When there is none, the stop id is null.
        val stop = _stops.value.firstOrNull { it.status == "CURRENT" }
        val pendingImage = _pendingImagePath.value?.let { File(it) }
        if (!networkMonitor.isOnline.value) {
            // Offline there is no cloud transcription, so only local speech detection decides
            // whether to keep the clip.
            val localSpeech = speechPresenceAnalyzer.analyze(audio)
            voiceClipUploader.uploadAsync(
                file = audio,
                metrics = voiceSession.lastCaptureMetrics,
                speechResult = localSpeech,
                holderId = "guide",
                tripServerId = trip.serverTripId,
            )
            // Offline, a silence-stopped capture must show substantial speech, not just likely
            // speech, before it is queued. The clip is uploaded before this check, so rejected
            // clips are still reported.
            if (!localSpeech.hasLikelySpeech || (afterSilenceStop && !localSpeech.hasSubstantialSpeech)) {
                guideRepository.onRecordingCancelled()
                if (!quiet && mode != VoiceInputMode.HandsFree) {
                    _message.value = if (afterSilenceStop) {
                        context.getString(R.string.msg_silence_nothing_sent)
                    } else {
                        context.getString(R.string.msg_no_speech_try_record)
                    }
                }
                return
            }
            // The recording state is ended here even though the clip is kept, because no live turn
            // starts offline; the request waits in the offline queue.
            guideRepository.onRecordingCancelled()
            if (pendingImage != null) {
                // The pending image is consumed by this recording, so the next recording does not
                // attach it again.
                _pendingImagePath.value = null
                queueOfflineRequest(
                    request = PendingOfflineGuideRequest.ImageAndAudio(
                        trip.id,
                        stop?.id,
                        pendingImage,
                        audio,
                        afterSilenceStop,
                        requireWakePhrase,
                    ),
                    userLabel = context.getString(R.string.msg_voice_note_about_photo),
                    imagePath = pendingImage.absolutePath,
                    audioPath = audio.absolutePath,
                )
            } else {
                queueOfflineRequest(
                    PendingOfflineGuideRequest.Audio(
                        trip.id,
                        stop?.id,
                        audio,
                        afterSilenceStop,
                        requireWakePhrase,
                    ),
                    context.getString(R.string.msg_voice_message),
                    audioPath = audio.absolutePath,
                )
            }
            return
        }

        if (pendingImage != null) {
            // Cleared before the guest and owner branches, so the image is used by at most one
            // send.
            _pendingImagePath.value = null
            // Any role other than "owner" (case-insensitive) is treated as a guest. Guests post to
            // the trip chat instead of starting a guide turn.
            val isGuest = !trip.membershipRole.equals("owner", ignoreCase = true)
            if (isGuest) {
                // Guest messages never become a guide turn, so the recording state is ended before
                // sending.
                guideRepository.onRecordingCancelled()
                val serverId = trip.serverTripId
                if (serverId == null) {
                    showMessage(context.getString(R.string.msg_tour_not_synced))
                    return
                }
                // The placeholder is shown before the coroutine starts, so feedback appears before
                // analysis or transcription.
                showUnderstandingPlaceholder(audio.absolutePath, pendingImage.absolutePath)
                viewModelScope.launch {
                    try {
                        val speech = speechPresenceAnalyzer.analyze(audio)
                        if (!speech.hasLikelySpeech) {
                            voiceClipUploader.uploadAsync(
                                file = audio,
                                metrics = voiceSession.lastCaptureMetrics,
                                speechResult = speech,
                                holderId = "guide",
                                tripServerId = trip.serverTripId,
                            )
                            clearUnderstandingPlaceholder()
                            showMessage(context.getString(R.string.msg_no_speech_try_record))
                            return@launch
                        }
                        var sttPath = "openai_cloud"
                        val text = when (val resolved = shortSttCoordinator.resolve(
                            audio = audio,
                            speechResult = speech,
                            localMetrics = voiceSession.lastCaptureMetrics?.routeLog(),
                            requireWakePhrase = requireWakePhrase,
                        )) {
                            is ShortSttCoordinator.ResolveResult.Abort -> {
                                voiceClipUploader.uploadAsync(
                                    file = audio,
                                    metrics = voiceSession.lastCaptureMetrics,
                                    speechResult = speech,
                                    holderId = "guide",
                                    tripServerId = trip.serverTripId,
                                )
                                clearUnderstandingPlaceholder()
                                // When a wake phrase was required, an abort re-arms hands-free
                                // listening without any message, so background speech without the
                                // phrase is ignored.
                                if (requireWakePhrase) {
                                    maybeStartHandsFreeRecording()
                                } else {
                                    showMessage(resolved.message)
                                }
                                return@launch
                            }
                            is ShortSttCoordinator.ResolveResult.UseCloud -> {
                                // The local transcript is kept before the cloud call so the upload
                                // can report both texts for the same clip.
                                val sherpaBeforeCloud = resolved.sherpaText
                                guideApi.transcribe(
                                    file = audio,
                                    language = "",
                                    tripId = null,
                                    sherpaRawText = resolved.sherpaText,
                                ).trim().let { transcript ->
                                    if (resolved.stripWake) {
                                        // If nothing is left after removing the wake phrase, the
                                        // user said only the phrase. The placeholder is dropped
                                        // and nothing is sent.
                                        HandsFreeWakePhrase.stripIfPresent(transcript).ifBlank {
                                            clearUnderstandingPlaceholder()
                                            if (requireWakePhrase) {
                                                maybeStartHandsFreeRecording()
                                            }
                                            return@launch
                                        }
                                    } else {
                                        transcript
                                    }
                                }.also {
                                    voiceClipUploader.uploadAsync(
                                        file = audio,
                                        metrics = voiceSession.lastCaptureMetrics,
                                        speechResult = speech,
                                        holderId = "guide",
                                        tripServerId = trip.serverTripId,
                                        reportedText = it,
                                        sherpaRawText = sherpaBeforeCloud,
                                        sttPath = sttPath,
                                    )
                                }
                            }
                        }
                        // A blank cloud transcript is surfaced with a prompt to type instead.
                        if (text.isBlank()) {
                            clearUnderstandingPlaceholder()
                            showMessage(context.getString(R.string.msg_could_not_understand_type))
                            return@launch
                        }
                        fillUnderstandingPlaceholder(text, replaceMatchingVoiceBubble = true)
                        // Marks the placeholder as past speech-to-text before the message is
                        // posted.
                        patchEphemeralDelivery(
                            UNDERSTANDING_PLACEHOLDER_ID,
                            TurnUserDeliveryStatus.afterSpeechToText(true),
                        )
                        tripMessageSync.postUserMessage(trip.id, text, pendingImage)
                        log.ui("guest_chat_voice_image", "tripId=$serverId len=${text.length}")
                        showMessage(context.getString(R.string.msg_sent_to_host))
                        // The placeholder is cleared on every exit of this coroutine, including
                        // both catch branches.
                        clearUnderstandingPlaceholder()
                    } catch (e: ApiException) {
                        clearUnderstandingPlaceholder()
                        showMessage(e.message ?: context.getString(R.string.msg_could_not_send_voice))
                    } catch (e: Exception) {
                        clearUnderstandingPlaceholder()
                        showMessage(e.message ?: context.getString(R.string.msg_could_not_send_voice))
                    }
                }
                return
            }
            // submitOrEnqueueTurn decides whether the item runs now or waits behind the turn in
            // flight.
            if (isGuideTurnInFlight()) {
                val id = showSendingPlaceholder(
                    imagePath = pendingImage.absolutePath,
                    audioPath = audio.absolutePath,
                    label = context.getString(R.string.msg_voice_note_about_photo),
                )
                submitOrEnqueueTurn(
                    GuideTurnQueueItem(
                        ephemeralId = id,
                        tripId = trip.id,
                        stopId = stop?.id,
                        audio = audio,
                        image = pendingImage,
                        voiceCommandOnly = afterSilenceStop,
                        requireWakePhrase = requireWakePhrase,
                    ),
                )
            } else {
                val id = showSendingPlaceholder(
                    imagePath = pendingImage.absolutePath,
                    audioPath = audio.absolutePath,
                    label = context.getString(R.string.msg_voice_note_about_photo),
                )
                submitOrEnqueueTurn(
                    GuideTurnQueueItem(
                        ephemeralId = id,
                        tripId = trip.id,
                        stopId = stop?.id,
                        audio = audio,
                        image = pendingImage,
                        voiceCommandOnly = afterSilenceStop,
                        requireWakePhrase = requireWakePhrase,
                    ),
                )
            }
        } else {
            val isGuest = !trip.membershipRole.equals("owner", ignoreCase = true)
            if (isGuest) {
                val serverId = trip.serverTripId
                if (serverId == null) {
                    guideRepository.onRecordingCancelled()
                    showMessage(context.getString(R.string.msg_tour_not_synced))
                    return
                }
                // Reached only after the trip is known to be synced. The recording state then ends
                // because the clip goes to the host chat.
                guideRepository.onRecordingCancelled()
                showUnderstandingPlaceholder(audio.absolutePath)
                viewModelScope.launch {
                    try {
                        val speech = speechPresenceAnalyzer.analyze(audio)
                        if (!speech.hasLikelySpeech) {
                            voiceClipUploader.uploadAsync(
                                file = audio,
                                metrics = voiceSession.lastCaptureMetrics,
                                speechResult = speech,
                                holderId = "guide",
                                tripServerId = trip.serverTripId,
                            )
                            clearUnderstandingPlaceholder()
                            showMessage(context.getString(R.string.msg_no_speech_try_record))
                            return@launch
                        }
                        var sttPath = "openai_cloud"
                        val text = when (val resolved = shortSttCoordinator.resolve(
                            audio = audio,
                            speechResult = speech,
                            localMetrics = voiceSession.lastCaptureMetrics?.routeLog(),
                            requireWakePhrase = requireWakePhrase,
                        )) {
                            is ShortSttCoordinator.ResolveResult.Abort -> {
                                voiceClipUploader.uploadAsync(
                                    file = audio,
                                    metrics = voiceSession.lastCaptureMetrics,
                                    speechResult = speech,
                                    holderId = "guide",
                                    tripServerId = trip.serverTripId,
                                )
                                clearUnderstandingPlaceholder()
                                if (requireWakePhrase) {
                                    maybeStartHandsFreeRecording()
                                } else {
                                    showMessage(resolved.message)
                                }
                                return@launch
                            }
                            is ShortSttCoordinator.ResolveResult.UseCloud -> {
                                val sherpaBeforeCloud = resolved.sherpaText
                                guideApi.transcribe(
                                    file = audio,
                                    language = "",
                                    tripId = null,
                                    sherpaRawText = resolved.sherpaText,
                                ).trim().let { transcript ->
                                    if (resolved.stripWake) {
                                        HandsFreeWakePhrase.stripIfPresent(transcript).ifBlank {
                                            clearUnderstandingPlaceholder()
                                            if (requireWakePhrase) {
                                                maybeStartHandsFreeRecording()
                                            }
                                            return@launch
                                        }
                                    } else {
                                        transcript
                                    }
                                }.also {
                                    voiceClipUploader.uploadAsync(
                                        file = audio,
                                        metrics = voiceSession.lastCaptureMetrics,
                                        speechResult = speech,
                                        holderId = "guide",
                                        tripServerId = trip.serverTripId,
                                        reportedText = it,
                                        sherpaRawText = sherpaBeforeCloud,
                                        sttPath = sttPath,
                                    )
                                }
                            }
                        }
                        if (text.isBlank()) {
                            clearUnderstandingPlaceholder()
                            showMessage(context.getString(R.string.msg_could_not_understand_type))
                            return@launch
                        }
                        fillUnderstandingPlaceholder(text, replaceMatchingVoiceBubble = true)
                        tripMessageSync.postUserMessage(trip.id, text)
                        log.ui("guest_chat_voice", "tripId=$serverId len=${text.length}")
                        showMessage(context.getString(R.string.msg_sent_to_host))
                        clearUnderstandingPlaceholder()
                    } catch (e: ApiException) {
                        clearUnderstandingPlaceholder()
                        showMessage(e.message ?: context.getString(R.string.msg_could_not_send_voice))
                    } catch (e: Exception) {
                        clearUnderstandingPlaceholder()
                        showMessage(e.message ?: context.getString(R.string.msg_could_not_send_voice))
                    }
                }
            } else if (isGuideTurnInFlight()) {
                val id = showSendingPlaceholder(
                    audioPath = audio.absolutePath,
                    label = context.getString(R.string.msg_voice_message),
                )
                submitOrEnqueueTurn(
                    GuideTurnQueueItem(
                        ephemeralId = id,
                        tripId = trip.id,
                        stopId = stop?.id,
                        audio = audio,
                        voiceCommandOnly = afterSilenceStop,
                        requireWakePhrase = requireWakePhrase,
                    ),
                )
            } else {
                val id = showSendingPlaceholder(
                    audioPath = audio.absolutePath,
                    label = context.getString(R.string.msg_voice_message),
                )
                submitOrEnqueueTurn(
                    GuideTurnQueueItem(
                        ephemeralId = id,
                        tripId = trip.id,
                        stopId = stop?.id,
                        audio = audio,
                        voiceCommandOnly = afterSilenceStop,
                        requireWakePhrase = requireWakePhrase,
                    ),
                )
            }
        }
        // Reached only on the online paths that do not return early; it clears the overlap flag
        // once the clip has been handed off or the guest send has been launched.
        overlapCapture = false
    }

}
