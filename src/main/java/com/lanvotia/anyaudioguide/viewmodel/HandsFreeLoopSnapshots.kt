package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState

/**
 * hasPendingImage always starts false here. withPendingImageAndOpening fills it in, and
 * tripOpening, from state this function does not take.
 */
internal fun handsFreeLoopSnapshot(
    pipelineState: GuidePipelineState,
    playbackState: InlinePlaybackState,
    handsFreeMode: Boolean,
    activeTrip: TripEntity?,
    busyCapturing: Boolean,
) = GuideViewModel.HandsFreeLoopSnapshot(
    state = pipelineState,
    isPlaying = playbackState.isPlaying,
    handsFree = handsFreeMode,
    hasTrip = activeTrip != null,
    cannedIntroBusy = busyCapturing,
    hasPendingImage = false,
)

/**
 * A null URI means no pending image. tripOpening follows tripOpenProgress.active.
 */
internal fun GuideViewModel.HandsFreeLoopSnapshot.withPendingImageAndOpening(
    pendingImageUri: String?,
    tripOpenProgress: TripOpenProgress,
) = copy(
    hasPendingImage = pendingImageUri != null,
    tripOpening = tripOpenProgress.active,
)
