package com.lanvotia.anyaudioguide.i18n

/** User-facing progress of a language pack preparation. */
data class LanguagePackProgress(
    val languageCode: String = "en",
    val languageDisplayName: String = "English",
    val phase: LanguagePackPhase = LanguagePackPhase.Idle,
    val sherpaReady: Boolean = false,
    val cannedReady: Boolean = false,
    /** 0f..1f when measurable; null for indeterminate bars. */
    val fraction: Float? = null,
    val bytesDownloaded: Long = 0,
    val bytesTotal: Long = 0,
    val bytesPerSecond: Long = 0,
    /** Short status line. */
    val message: String? = null,
    /** Optional sub-detail. */
    val detail: String? = null,
    /** Extra muted line. */
    val footnote: String? = null,
)
