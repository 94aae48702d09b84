package com.lanvotia.anyaudioguide.domain.model

/**
 * Guide narration sound mode.
 */
enum class GuideSoundMode {
    Silent,

    Cues,

    /** Fallback for unknown or missing persisted values. */
    Full;

    val persistValue: String
        get() = when (this) {
            Silent -> "silent"
            Cues -> "cues"
            Full -> "full"
        }

    companion object {
        /**
         * Case and surrounding spaces are ignored; "true" and "muted" also read as Cues, null or
         * anything else as Full.
         */
        fun fromPersisted(raw: String?): GuideSoundMode = when (raw?.trim()?.lowercase()) {
            "silent" -> Silent
            "cues", "true", "muted" -> Cues
            else -> Full
        }
    }
}
