package com.lanvotia.anyaudioguide.audio.shortstt

import java.util.Locale

/** Wake phrases accepted from hands-free STT (English + common ASR mishearings). */
object HandsFreeWakePhrase {
    /**
     * Longest first, so "hey audio guide" wins over "hey audio" or "guide".
     */
    private val PREFIXES =
        listOf(
            "hey audio guide",
            "hey audioguide",
            "hey audio guys",
            "hey audio guy",
            "okay audio guide",
            "ok audio guide",
            "hey any audio",
            "hey audio god",
            "hey and you guide",
            "hey odio guide",
            "a audio guide",
            "audio guide",
            "hey audio",
            "hey until you guys",
            "hey how are you guide",
            "guide",
        ).sortedByDescending { it.length }

    fun normalize(raw: String): String {
        val lower = raw.lowercase(Locale.ROOT)
        // For example, "Hey, Audio-Guide!" becomes "hey audio guide".
        return lower.replace(Regex("[^a-z0-9]+"), " ").trim().replace(Regex("\\s+"), " ")
    }

    /**
     * Match a known wake phrase at the start of the transcript (or, for "hey"/"ok" phrases, later in it),
     * then return only the command after it.
     */
    fun matchAndStrip(raw: String): String? {
        val hay = normalize(raw)
        if (hay.isEmpty()) return null
        val prefix = PREFIXES.firstOrNull { containsPhrase(hay, it) } ?: return null
        // A bare wake phrase gives an empty command, not null.
        if (hay == prefix) return ""

        fun consumeWakePuncts(phrase: String): String {
            val phrasePattern =
                phrase.split(" ")
                    .joinToString("[\\s,.:;!?\\-]+") { Regex.escape(it) }
            // Any run of spaces or punctuation may sit between the phrase's words. The command
            // keeps the raw text's casing and punctuation.
            val pattern = Regex("$phrasePattern[\\s,.:;!?\\-]*", RegexOption.IGNORE_CASE)
            val trimmed = raw.trim()
            return pattern.find(trimmed)?.let { m ->
                trimmed.substring(m.range.last + 1).trim()
            } ?: ""
        }

        val afterConsume = consumeWakePuncts(prefix)
        if (afterConsume.isNotEmpty()) return afterConsume

        // Fallback: this returns the remainder of the normalized text.
        return hay.substringAfter(prefix).trim()
    }

    /** Returns the command after a wake phrase, or the trimmed transcript when no wake phrase matches. */
    fun stripIfPresent(raw: String): String = matchAndStrip(raw) ?: raw.trim()

    private fun containsPhrase(normalized: String, phrase: String): Boolean {
        if (normalized == phrase || normalized.startsWith("$phrase ")) return true
        // Phrases not starting with hey, ok or okay, such as "guide", match only at the start.
        if (!phrase.isVocative()) return false
        return normalized.endsWith(" $phrase") ||
            normalized.contains(" $phrase ")
    }

    private fun String.isVocative(): Boolean {
        val head = substringBefore(' ')
        return head == "hey" || head == "ok" || head == "okay"
    }
}
