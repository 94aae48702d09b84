/*
 * Holds a fixed list of selectable text-to-speech voices and maps a user-supplied voice id onto
 * that list. normalize trims the input and returns any id containing a colon unchanged. Otherwise
 * it resolves the id case-insensitively to a listed id, then to the fallback, then to DEFAULT_ID.
 */
package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.R

object TtsVoiceCatalog {
    /**
     * normalize returns this when neither the input nor the fallback matches a listed id; "onyx"
     * is also present in ALL.
     */
    const val DEFAULT_ID = "onyx"

    val ALL = listOf(
        TtsVoiceOption("marin", "Marin", R.string.tts_voice_blurb_marin),
        TtsVoiceOption("cedar", "Cedar", R.string.tts_voice_blurb_cedar),
        TtsVoiceOption("verse", "Verse", R.string.tts_voice_blurb_verse),
        TtsVoiceOption("nova", "Nova", R.string.tts_voice_blurb_nova),
        TtsVoiceOption("alloy", "Alloy", R.string.tts_voice_blurb_alloy),
        TtsVoiceOption("echo", "Echo", R.string.tts_voice_blurb_echo),
        TtsVoiceOption("fable", "Fable", R.string.tts_voice_blurb_fable),
        TtsVoiceOption("onyx", "Onyx", R.string.tts_voice_blurb_onyx),
        TtsVoiceOption("shimmer", "Shimmer", R.string.tts_voice_blurb_shimmer),
        TtsVoiceOption("ash", "Ash", R.string.tts_voice_blurb_ash),
        TtsVoiceOption("coral", "Coral", R.string.tts_voice_blurb_coral),
        TtsVoiceOption("sage", "Sage", R.string.tts_voice_blurb_sage),
        TtsVoiceOption("ballad", "Ballad", R.string.tts_voice_blurb_ballad)
    )

    fun isKnown(id: String): Boolean =
        ALL.any { it.id.equals(id, ignoreCase = true) }

    fun normalize(id: String, fallback: String = DEFAULT_ID): String {
        val trimmed = id.trim()
        // An id with a colon is returned trimmed but unchecked and keeps its case, e.g. "  a:B "
        // becomes "a:B".
        if (trimmed.contains(':')) {
            return trimmed
        }
        val lc = trimmed.lowercase()
        // Example: " Nova " becomes "nova"; "xyz" with fallback "SAGE" becomes "sage"; if the
        // fallback is unknown too, the result is "onyx".
        return ALL.firstOrNull { it.id == lc }?.id
            ?: ALL.firstOrNull { it.id == fallback.lowercase() }?.id
            ?: DEFAULT_ID
    }
}
