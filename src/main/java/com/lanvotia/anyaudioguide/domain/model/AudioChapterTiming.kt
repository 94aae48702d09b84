/*
 * Turns a stored chapter list into start-time markers within one full audio track. Stored JSON is
 * decoded leniently by parseStored, and blank input, "[]" or a decode failure all give an empty
 * list, which markersFromJson then feeds into the estimator. Start times come either from each
 * chapter's share of the text length or from real clip durations plus silence gaps.
 * titlesAsMarkers gives titles only, and every start is 0. Blank titles become "Part n", where n
 * is the 1-based position.
 */
package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.data.remote.dto.AudioChapterDto
import kotlinx.serialization.json.Json

object AudioChapterTiming {

    /** Default silence assumed between consecutive clips. */
    const val DEFAULT_INTER_CLIP_SILENCE_MS = 1_000L

    /**
     * Extra fields in the stored JSON are ignored, so they do not cause a decode failure.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parseStored(chaptersJson: String): List<AudioChapterDto> {
        if (chaptersJson.isBlank() || chaptersJson == "[]") return emptyList()
        // Malformed JSON also yields an empty list, so callers cannot tell it apart from having no
        // chapters.
        return runCatching { json.decodeFromString<List<AudioChapterDto>>(chaptersJson) }
            .getOrDefault(emptyList())
    }

    fun markersFromJson(chaptersJson: String, durationMs: Long): List<AudioChapter> =
        markersFromChapters(parseStored(chaptersJson), durationMs)

    /** Parses the stored chapter list, or returns an empty list when there is none. */
    fun parseStoredIfPresent(chaptersJson: String?): List<AudioChapterDto> {
        // Null is handled here; anything else goes through the same checks and decoding as
        // parseStored.
        if (chaptersJson.isNullOrBlank() || chaptersJson == "[]") return emptyList()
        return parseStored(chaptersJson)
    }

    /** Chapter titles without playback times. */
    fun titlesAsMarkers(chapters: List<AudioChapterDto>): List<AudioChapter> =
        chapters.mapIndexed { index, dto ->
            AudioChapter(
                title = dto.title.trim().ifBlank { "Part ${index + 1}" },
                startMs = 0L,
            )
        }

    /**
     * Estimates when each [com.lanvotia.anyaudioguide.data.remote.dto.AudioChapterDto]
     * starts in the full track by distributing total duration by text length.
     */
    fun markersFromChapters(chapters: List<AudioChapterDto>, durationMs: Long): List<AudioChapter> {
        if (chapters.isEmpty() || durationMs <= 0L) return emptyList()

        val weights = chapters.map { chapter ->
            chapter.text.trim().length.coerceAtLeast(1)
        }
        val total = weights.sum().toFloat()
        var cursor = 0
        // Each start is the text before the chapter divided by all text. For example, lengths 100
        // and 300 over 8000 ms give starts of 0 and 2000 ms.
        return chapters.mapIndexed { index, chapter ->
            val fraction = cursor / total
            // The clamp keeps float rounding from pushing a start outside the track.
            val startMs = (fraction * durationMs).toLong().coerceIn(0L, durationMs)
            cursor += weights[index]
            AudioChapter(
                title = chapter.title.trim().ifBlank { "Part ${index + 1}" },
                startMs = startMs,
            )
        }
    }

    /**
     * Uses the actual clip durations, inserting [gapMsBetweenClips] of silence
     * between clip n and n+1.
     */
    fun markersFromClipDurations(
        chapters: List<AudioChapterDto>,
        durationsMs: List<Long>,
        gapMsBetweenClips: (index: Int) -> Long = { DEFAULT_INTER_CLIP_SILENCE_MS },
    ): List<AudioChapter> {
        if (chapters.isEmpty() || durationsMs.isEmpty()) return emptyList()
        // Surplus chapters or surplus durations are dropped.
        val count = minOf(chapters.size, durationsMs.size)
        var cursor = 0L
        return chapters.take(count).mapIndexed { index, chapter ->
            val marker = AudioChapter(
                title = chapter.title.trim().ifBlank { "Part ${index + 1}" },
                startMs = cursor,
            )
            // The marker was built before this step, so each start sums only the earlier clips and
            // gaps. With durations 5000, 3000 and 4000 and the default gap, the starts are 0, 6000
            // and 10000.
            cursor += durationsMs[index].coerceAtLeast(0L)
            // No gap is added after the last clip.
            if (index < count - 1) {
                cursor += gapMsBetweenClips(index).coerceAtLeast(0L)
            }
            marker
        }
    }
}
