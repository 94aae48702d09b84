/*
 * Models the interview pipeline's states as a sealed hierarchy, so a when over it can be
 * exhaustive; Speaking, Error and Complete carry data, while the other four are singletons.
 */
package com.lanvotia.anyaudioguide.domain.pipeline

import com.lanvotia.anyaudioguide.domain.model.TourDraft

sealed class InterviewPipelineState {
    data object Idle : InterviewPipelineState()
    data object Recording : InterviewPipelineState()
    data object Processing : InterviewPipelineState()
    data class Speaking(val text: String, val audioPath: String) : InterviewPipelineState()
    data object Listening : InterviewPipelineState()
    /**
     * The recoverable flag is separate from the message text.
     */
    data class Error(val message: String, val recoverable: Boolean) : InterviewPipelineState()
    data class Complete(val draft: TourDraft) : InterviewPipelineState()
}
