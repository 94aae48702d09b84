package com.lanvotia.anyaudioguide.domain.model

import java.util.Locale

/** Curated guide languages for the selector. */
object GuideLanguages {
    val DEFAULT: GuideLanguage = GuideLanguage("en", "English", flagCountry = "")

    val all: List<GuideLanguage> = listOf(
        DEFAULT,
        GuideLanguage("de", "Deutsch", flagCountry = "DE"),
        GuideLanguage("es", "Español", flagCountry = "ES"),
        GuideLanguage("lv", "Latviešu", flagCountry = "LV"),
    )

    /** Languages the app UI strings are translated into. */
    private val UI_LOCALE_CODES = setOf("en", "de", "es", "lv")
    /**
     * Keeps the order of all; a language missing from UI_LOCALE_CODES stays a guide option but not
     * a UI one.
     */
    val uiLocales: List<GuideLanguage> = all.filter { it.code in UI_LOCALE_CODES }

    /**
     * Case-insensitive; unknown codes, including empty, return DEFAULT rather than null.
     */
    fun fromCode(code: String?): GuideLanguage = all.firstOrNull { it.code.equals(code, true) } ?: DEFAULT

    fun isUiLocale(code: String): Boolean = UI_LOCALE_CODES.any { it.equals(code, true) }

    /** Preset from the device's default locale if it's supported, otherwise English. */
    fun presetFromDevice(): GuideLanguage {
        val lang = Locale.getDefault().language.lowercase()
        return fromCode(lang).takeIf { it.code == lang } ?: DEFAULT
    }
}
