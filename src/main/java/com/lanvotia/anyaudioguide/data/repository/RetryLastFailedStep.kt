/*
 * Re-runs a single failed pipeline stage for a trip from values cached on the GuideRepository,
 * then lets the pipeline continue from that point. Each branch returns quietly when a cached value
 * it needs is null, and any step other than the three handled ones does nothing.
 */
package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.domain.model.PipelineStep

suspend fun GuideRepository.retryLastFailedStep(step: PipelineStep, tripId: Long) {
    when (step) {
        PipelineStep.TRANSCRIBING -> {
            val audio = lastAudioFile ?: return
            // Each null result along this chain ends the retry without generating anything.
            val presence = analyzeSpeechPresence(audio) ?: return
            val resolved = resolveTranscription(tripId, audio, presence, lastRequireWakePhrase) ?: return
            uploadVoiceClipResearch(
                audioFile = audio,
                presence = presence,
                // The resolved text only counts as the OpenAI transcript when it came from the cloud STT path
                openaiTranscript = if (resolved.sttPath == "openai_cloud") resolved.text else null,
                sherpaTranscript = resolved.sherpaText,
                sttRoute = resolved.sttPath,
            )
            // The research upload has already happened, so a garbled transcript is still recorded
            // there but is never cached or turned into a turn.
            if (rejectGarbledTranscription(resolved.text)) return
            lastTranscription = resolved.text
            val turnId = maybeAppendUserTurn(tripId, resolved.text, lastStopId, audio.absolutePath)
            runGeneration(tripId, resolved.text, lastStopId, turnId)
        }
        PipelineStep.GENERATING -> {
            val t = lastTranscription ?: return
            // skipUserTurn is true because the user turn was already appended when the
            // transcription first succeeded.
            runGeneration(
                tripId = tripId,
                transcription = t,
                stopId = lastStopId,
                userTurnId = null,
                skipUserTurn = true,
                imageFile = lastImageFile,
            )
        }
        PipelineStep.SYNTHESIZING -> {
            val gid = lastGuideId ?: return
            val resp = lastGuideResponse ?: return
            // Server audio is awaited only when the response carried an assistant message, whose
            // id is passed along.
            synthesizeAndFinish(
                gid,
                resp.spokenForTts(),
                resp.request_summary,
                awaitServerAudio = resp.assistant_message != null,
                serverMessageId = resp.assistant_message?.id,
            )
        }
        else -> Unit
    }
}
