/*
 * Discards the guide mic only when the guide holds a running recorder, and cancels the pipeline
 * whenever it records.
 */
@file:JvmName("TourSessionMicTeardownKt")

package com.lanvotia.anyaudioguide.audio

fun tourSessionMicTeardown(
    heldByGuide: Boolean,
    recorderRunning: Boolean,
    guidePipelineRecording: Boolean,
) = TourSessionMicTeardown(
    discardGuideMic = heldByGuide && recorderRunning,
    cancelGuidePipeline = guidePipelineRecording,
)
