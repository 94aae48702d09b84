/*
 * Holds one state for each stage of a voice guide request: recording, transcription, answer
 * generation, synthesis and playback, plus Idle and Error. Because the class is sealed, a when
 * over it can cover every case.
 */
package com.lanvotia.anyaudioguide.domain.pipeline

import com.lanvotia.anyaudioguide.domain.model.PipelineStep

sealed class GuidePipelineState {
    data object Idle : GuidePipelineState()
    data class Recording(val startedAt: Long) : GuidePipelineState()
    data class Transcribing(
        val audioPath: String,
        /** Text heard so far, if any. */
        val previewText: String? = null,
    ) : GuidePipelineState()
    data class Synthesizing(
        val transcription: String,
        val requestSummary: String,
    ) : GuidePipelineState()
    /** Answer is being generated. */
    data class Generating(
        val transcription: String,
        val requestSummary: String? = null,
    ) : GuidePipelineState()
    /**
     * Playing is the only state that carries a guideId, and it also holds the audio file path.
     */
    data class Playing(val guideId: Long, val requestSummary: String, val audioPath: String) : GuidePipelineState()
    /**
     * Error records which PipelineStep failed, together with a message and a recoverable flag.
     */
    data class Error(
        val step: PipelineStep,
        val message: String,
        val recoverable: Boolean,
        /** Transcription captured before the failure, if any. */
        val lastTranscription: String? = null,
    ) : GuidePipelineState()
}
