package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.audio.shortstt.HandsFreeWakePhrase
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator
import com.lanvotia.anyaudioguide.audio.shortstt.ShortUtteranceBands
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the single interview state for the app, so every turn and resend goes through one
 * instance.
 */
@Singleton
class InterviewRepository @Inject constructor(
    private val context: Context,
    private val guideApi: GuideApi,
    private val speechPresenceAnalyzer: SpeechPresenceAnalyzer,
    private val shortSttCoordinator: ShortSttCoordinator,
    private val voiceSession: VoiceSessionController,
    private val log: AppLogger,
) {
    private var runId: String? = null

    private val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    /**
     * Written inside each turn job and marked volatile so reads on other threads see the newest
     * turn's placeholder id.
     */
    @Volatile
    private var activeTurnEphemeralId: Long = 0L

    /**
     * Submits a recorded clip as the visitor's next turn.
     */
    fun submitAnswerAudio(
        audioFile: File,
        afterSilenceStop: Boolean,
        handsFree: Boolean,
        ephemeralId: Long,
    ): Boolean {
        return startTurnJob { gen ->
            // Remember this turn's placeholder id so it can be cleared when the turn settles.
            activeTurnEphemeralId = ephemeralId
            // Drop clips that are not usable audio.
            if (!isUsableAudioFile(audioFile)) {
                // An unusable clip is deleted without the research upload that the later rejection
                // paths make.
                audioFile.delete()
                clearEphemeralPlaceholdersIfCurrent(gen)
                if (handsFree) {
                    resumeHandsFreeListening()
                } else {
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

            ensureSubmitActive(gen)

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

            val band = ShortUtteranceBands.classify(presence.durationMs)

            if (!presence.hasLikelySpeech) {
                // The research upload runs before the delete on every rejection path after
                // analysis, because the clip is gone once deleted.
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

            // Local gate: a clip stopped by silence that falls in the Long band yet lacks
            // substantial speech is dropped on the device and never transcribed.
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

            // Checked again after each slow step (analysis, routing, transcription) so a turn that
            // is no longer current stops before doing more work.
            ensureSubmitActive(gen)

            var sttPath = ""
            val routed = shortSttCoordinator.resolve(
                audioFile,
                presence,
                runId,
                voiceSession.lastCaptureMetrics?.routeLog(),
                handsFree,
            )
            // Abort returns from the job, so after this block routed can only be UseCloud and
            // sttPath is "openai_cloud".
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

            // routed.sherpaText compiles here only because Abort has already returned, which
            // smart-casts routed to UseCloud.
            var transcription = guideApi.transcribe(audioFile, "", runId, routed.sherpaText)
            // If only the wake phrase was spoken, nothing is left after stripping and the turn
            // counts as not understood.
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

            uploadVoiceClipResearch(
                audioFile,
                presence,
                transcript = if (sttPath == "openai_cloud") transcription else null,
                sherpaTranscript = sherpaDraft,
                sttPath = sttPath,
            )

            ensureSubmitActive(gen)

            // rejectTranscription raises its own prompt or error, so only the placeholder is
            // cleared here.
            if (rejectTranscription(transcription, false, handsFree)) {
                clearEphemeralPlaceholdersIfCurrent(gen)
                return@startTurnJob
            }

            // The placeholder gets text only after every gate has passed.
            fillUnderstandingPlaceholder(transcription)

            processUserAnswer(
                transcription,
                audioFile.absolutePath,
                gen,
            )
        }
    }

    /** Resends a failed user turn. */
    fun resendLastFailedAnswer() {
        val trouble = GuideServiceUnavailable.serviceTroubleBodyVariants(context)
        // Ephemeral rows are skipped, so a trailing placeholder does not hide the failed reply.
        val durable = _messages.value.filterNot { isEphemeralRow(it.id) }
        val lastAssistant = durable.lastOrNull() ?: return
        // A resend happens only when the newest durable row is an assistant service-trouble reply;
        // otherwise the call does nothing.
        if (
            lastAssistant.role == "assistant" &&
            GuideServiceUnavailable.isServiceTrouble(lastAssistant.text, trouble)
        ) {
            val lastUser = durable.lastOrNull { it.role == "user" } ?: return
            startTurnJob { gen ->
                setState(InterviewPipelineState.Processing)
                dropTrailingServiceTrouble(trouble)
                processUserAnswer(lastUser.text, lastUser.audioPath, gen, false)
            }
            return
        }
    }

    /** Remove trailing assistant service-trouble rows before a resend. */
    private fun dropTrailingServiceTrouble(trouble: Set<String>) {
        // Removes consecutive trouble rows from the end and stops at the first row that is not
        // one, e.g. [user, trouble, trouble] becomes [user].
        var list = _messages.value
        while (true) {
            val last = list.lastOrNull() ?: break
            if (last.role != "assistant") break
            if (!GuideServiceUnavailable.isServiceTrouble(last.text, trouble)) break
            list = list.dropLast(1)
        }
        // The state is written only when at least one row was removed.
        if (list.size != _messages.value.size) {
            _messages.value = list
        }
    }
}
