package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState

/**
 * hasPendingImage always starts false here. withPendingImageAndOpening fills it in, and
 * isOpeningTrip, from state this function does not take.
 */
internal fun handsFreeLoopSnapshot(
    pipelineState: GuidePipelineState,
    playbackState: InlinePlaybackState,
    handsFreeMode: Boolean,
    activeTrip: TripEntity?,
    busyCapturing: Boolean,
) = GuideViewModel.HandsFreeLoopSnapshot(
    pipelineState = pipelineState,
    isTtsPlaying = playbackState.isPlaying,
    handsFreeMode = handsFreeMode,
    hasActiveTrip = activeTrip != null,
    busyCapturing = busyCapturing,
    hasPendingImage = false,
)

/**
 * A null URI means no pending image. isOpeningTrip follows tripOpenProgress.active.
 */
internal fun GuideViewModel.HandsFreeLoopSnapshot.withPendingImageAndOpening(
    pendingImageUri: String?,
    tripOpenProgress: TripOpenProgress,
) = copy(
    hasPendingImage = pendingImageUri != null,
    isOpeningTrip = tripOpenProgress.active,
)
