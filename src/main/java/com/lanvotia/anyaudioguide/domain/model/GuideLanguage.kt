package com.lanvotia.anyaudioguide.domain.model

/**
 * An app-UI / guide language entry.
 * [flagCountry] is an ISO 3166-1 alpha-2 code (e.g. DE) used for regional-indicator flag emoji;
 * empty shows a neutral globe.
 */
data class GuideLanguage(
    val code: String,
    val displayName: String,
    val flagCountry: String,
) {
    val flagEmoji: String get() = regionalFlagEmoji(flagCountry)
}

/** Builds a flag emoji from a two-letter ISO country code, or a globe if unknown. */
fun regionalFlagEmoji(countryCode: String): String {
    val cc = countryCode.trim().uppercase()
    // Anything but exactly two letters A–Z after trimming, including empty, gives the globe.
    if (cc.length != 2 || cc.any { it !in 'A'..'Z' }) return "🌐"
    val base = 0x1F1E6
    // Letters map onto regional indicator symbols starting at 0x1F1E6; e.g. 'D' gives 0x1F1E9.
    val first = base + (cc[0] - 'A')
    val second = base + (cc[1] - 'A')
    return String(Character.toChars(first)) + String(Character.toChars(second))
}
