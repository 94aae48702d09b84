/*
 * Decides how many audio clips a chapter list produces. Chapters with blank text are dropped
 * first. One clip per chapter is produced only when at least 2 chapters remain and their spoken
 * text reaches 715 characters. Otherwise the result is a single clip, or zero when neither the
 * chapters nor the fallback text hold any text.
 */
package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.data.remote.dto.AudioChapterDto

object ChapterAudioPlan {
    const val MIN_STREAM_CHAPTERS = 2
    const val MIN_STREAM_SPOKEN_CHARS = 715

    /**
     * Number of audio clips expected for these chapters.
     * Short or single-chapter text: one clip. Long multi-chapter text: one clip per chapter.
     */
    fun expectedClipCount(
        chapters: List<AudioChapterDto>,
        fallbackText: String,
    ): Int {
        // Example: three chapters, one with blank text, leave two clean chapters.
        val clean = chapters.mapNotNull { chapter ->
            val text = chapter.text.trim()
            if (text.isEmpty()) null
            else chapter.copy(
                title = chapter.title.trim().ifBlank { "Part" },
                text = text,
            )
        }
        return when {
            shouldStream(clean, fallbackText) -> clean.size
            // Zero only when no chapter has text and the fallback text is blank as well.
            clean.isEmpty() && fallbackText.trim().isEmpty() -> 0
            else -> 1
        }
    }

    fun expectedClipCountForPlayback(
        chapters: List<AudioChapterDto>?,
        fallbackText: String,
    ): Int {
        // A null list gives 0 even when fallbackText has text, whereas an empty list with text
        // gives 1.
        if (chapters == null) return 0
        return expectedClipCount(chapters, fallbackText)
    }

    private fun shouldStream(
        chapters: List<AudioChapterDto>,
        fallbackText: String,
    ): Boolean {
        if (chapters.size < MIN_STREAM_CHAPTERS) return false
        val totalChars = spokenCharCount(chapters, fallbackText)
        // Example: two chapters with 400 and 315 characters make exactly 715, so each gets its own
        // clip.
        return totalChars >= MIN_STREAM_SPOKEN_CHARS
    }

    private fun spokenCharCount(
        chapters: List<AudioChapterDto>,
        fallbackText: String,
    ): Int {
        val fromChapters = chapters.sumOf { it.text.length }
        // Fallback text counts only when the chapter texts add up to zero characters.
        return if (fromChapters > 0) fromChapters else fallbackText.trim().length
    }
}
