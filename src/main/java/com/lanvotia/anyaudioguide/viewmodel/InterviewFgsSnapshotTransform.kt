/*
 * Packs the combined flow values into an InterviewFgsSnapshot and reduces the recording progress
 * to a flag. Any non-null progress gives recording true, and null gives false.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.RecordingProgress

internal class InterviewFgsSnapshotTransform {
    suspend operator fun invoke(
        handsFree: Boolean,
        phase: CreateTourPhase,
        progress: RecordingProgress?,
        yieldedToGuide: Boolean,
    ): CreateTourViewModel.InterviewFgsSnapshot = CreateTourViewModel.InterviewFgsSnapshot(
        handsFree,
        phase,
        progress != null,
        yieldedToGuide,
    )
}
