/*
 * Decides, after each sherpa transcript check, whether to commit the capture or keep listening.
 * decide applies ordered gates: the extend cap, a loudness ceiling built from the noise floor,
 * filler detection, empty, garbled and weak checks through TranscriptionValidator, then a
 * stable-or-growing test against the previous confirm text. Only the filler and growing-text paths
 * return commit=false. Each of those adds one to the extend count and stores the lowercased,
 * trimmed transcript. The returned count and text match the sherpaExtends and lastConfirmText
 * inputs of the next call.
 */
package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.domain.validation.TranscriptionValidator

/** Pure sherpa commit-vs-extend rules. */
object SherpaConfirmPolicy {

    /**
     * The detail field is a diagnostic tag, and any transcript text in it is cut to 60 characters.
     */
    data class Decision(
        val commit: Boolean,
        val extends: Int,
        val newConfirmText: String?,
        val detail: String,
    )

    @Suppress("MagicNumber")
    fun decide(
        amplitude: Int,
        noiseFloor: Int,
        holdThr: Int,
        sherpaExtends: Int,
        maxExtends: Int,
        nearFloorMargin: Int,
        minHoldAmplitude: Int,
        lastConfirmText: String?,
        cleanedTranscript: String,
    ): Decision {
        /**
         * The cap is checked first, so once it is reached every other signal is ignored and the
         * turn commits.
         */
        if (sherpaExtends >= maxExtends) {
            return Decision(
                commit = true,
                extends = sherpaExtends,
                newConfirmText = lastConfirmText,
                detail = "max_extends",
            )
        }

        /**
         * Ceiling example: floor 200, margin 200 and minHold 500 give max(400, 600) = 600, so
         * amplitude 650 commits.
         */
        val nearFloorCeil = maxOf(noiseFloor + nearFloorMargin, minHoldAmplitude + nearFloorMargin / 2)
        if (amplitude > nearFloorCeil) {
            return Decision(
                commit = true,
                extends = sherpaExtends,
                newConfirmText = lastConfirmText,
                detail = "impulse_energy amp=$amplitude floor=$noiseFloor ceil=$nearFloorCeil",
            )
        }

        val normalizedEarly = cleanedTranscript.lowercase().trim()
        /**
         * Fillers are checked before the blank, garbled and weak gates, so a filler can extend
         * even where those gates would commit.
         */
        if (isMidThoughtFiller(normalizedEarly)) {
            // The same filler as the previous check means nothing new arrived.
            if (normalizedEarly == lastConfirmText) {
                return Decision(
                    commit = true,
                    extends = sherpaExtends,
                    newConfirmText = lastConfirmText,
                    detail = "sherpa_stable",
                )
            }
            return Decision(
                commit = false,
                extends = sherpaExtends + 1,
                newConfirmText = normalizedEarly,
                detail = "sherpa_growing text=${normalizedEarly.take(60)} amp=$amplitude " +
                    "hold=$holdThr floor=$noiseFloor",
            )
        }

        if (cleanedTranscript.isBlank() || TranscriptionValidator.isGarbled(cleanedTranscript)) {
            return Decision(
                commit = true,
                extends = sherpaExtends,
                newConfirmText = lastConfirmText,
                detail = "sherpa_empty_or_garbled",
            )
        }

        if (TranscriptionValidator.isTooWeakAfterSilenceStop(cleanedTranscript)) {
            return Decision(
                commit = true,
                extends = sherpaExtends,
                newConfirmText = lastConfirmText,
                detail = "sherpa_weak",
            )
        }

        val normalized = cleanedTranscript.lowercase().trim()
        if (normalized == lastConfirmText) {
            return Decision(
                commit = true,
                extends = sherpaExtends,
                newConfirmText = lastConfirmText,
                detail = "sherpa_stable",
            )
        }
        /**
         * With no prior confirm text this commits, because only growth from earlier text extends.
         */
        if (!shouldExtendForGrowingText(lastConfirmText, normalized)) {
            return Decision(
                commit = true,
                extends = sherpaExtends,
                newConfirmText = lastConfirmText,
                detail = "sherpa_not_mid_thought text=${normalized.take(60)}",
            )
        }
        return Decision(
            commit = false,
            extends = sherpaExtends + 1,
            newConfirmText = normalized,
            detail = "sherpa_growing text=${normalized.take(60)} amp=$amplitude hold=$holdThr " +
                "floor=$noiseFloor",
        )
    }

    /**
     * Counts as growth when the text has the old text as a string prefix, or as a word prefix that
     * ignores spacing. For example, last "go  to" and next "go to the" split into [go, to] and
     * [go, to, the], which returns true.
     */
    internal fun shouldExtendForGrowingText(
        lastConfirmText: String?,
        normalized: String,
    ): Boolean {
        if (isMidThoughtFiller(normalized)) return true
        val last = lastConfirmText?.trim().orEmpty()
        if (last.isEmpty()) return false
        if (normalized == last) return false
        if (normalized.startsWith(last)) return true
        val lastWords = last.split(Regex("\\s+")).filter { it.isNotBlank() }
        val nextWords = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }
        // The new text must have strictly more words; an equal count with different words is a
        // change, not growth.
        if (lastWords.isEmpty() || nextWords.size <= lastWords.size) return false
        return lastWords.indices.all { i -> nextWords[i] == lastWords[i] }
    }

    private val MID_THOUGHT_FILLERS = setOf(
        "um",
        "uh",
        "uhm",
        "uhh",
        "umm",
        "erm",
        "er",
        "ah",
        "eh",
        "hmm",
        "hm",
        "huh",
        "mm",
        "mhm",
        "mm-hmm",
        "mmhmm",
    )

    /**
     * The input is trimmed of trailing punctuation and its whitespace collapsed, so "hmm..."
     * becomes "hmm". Any short utterance of at most four characters also counts.
     */
    internal fun isMidThoughtFiller(normalized: String): Boolean {
        val token = normalized
            .trimEnd('.', '!', '?', ',', '…')
            .replace(Regex("\\s+"), " ")
            .trim()
        return token in MID_THOUGHT_FILLERS ||
            (TranscriptionValidator.isShortUtterance(token) && token.length <= 4)
    }
}
