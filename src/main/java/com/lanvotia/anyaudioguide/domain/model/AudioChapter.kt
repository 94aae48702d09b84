/*
 * Pairs a chapter title with its start position, held in milliseconds.
 */
package com.lanvotia.anyaudioguide.domain.model

data class AudioChapter(
    val title: String,
    val startMs: Long
)
