package com.lanvotia.anyaudioguide.data.local.dao

/** Minimal projection of a turn's `hasServerAudioClips` flag. */
data class TurnServerAudioClipFlag(
    val id: Long,
    val serverMessageId: Long,
    val hasServerAudioClips: Boolean,
    val serverAudioDurationMs: Long,
)
