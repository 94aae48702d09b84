package com.lanvotia.anyaudioguide.data.auth

import java.net.URLDecoder

/**
 * Extracts acquisition / UTM parameters from a query string and decides which triple to keep.
 */
object AcquisitionResolver {
    private const val MAX_LEN = 128

    fun fromQuery(raw: String?): AcquisitionTriple? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val params = parse(trimmed)
        // The whole query may be URL-encoded; decode once and retry.
        if (params.isEmpty() && '%' in trimmed) {
            val once = decode(trimmed)
            // This guard stops the recursion once decoding no longer changes the text, including
            // when decoding fails.
            if (once != trimmed) return fromQuery(once)
        }
        val source = "acquisition_source"
        // Any acquisition_* key takes priority, even when its values clean to empty. The result is
        // then null, with no fallback to utm_*.
        return if (params.containsKey(source) || params.containsKey("acquisition_medium") || params.containsKey("acquisition_campaign")) {
            triple(params, source, "acquisition_medium", "acquisition_campaign")
        } else {
            // Fall back to the utm_* spelling of the same triple.
            triple(params, "utm_source", "utm_medium", "utm_campaign")
        }
    }

    fun prefer(current: AcquisitionTriple?, incoming: AcquisitionTriple?): AcquisitionTriple? =
        when {
            // A real campaign replaces a `(direct)`/`(none)` triple, but never the reverse. When
            // both are placeholders, the current one stays.
            incoming == null || incoming.isEmpty -> current
            current == null || current.isEmpty -> incoming
            incoming.isCampaign && !current.isCampaign -> incoming
            !incoming.isCampaign && current.isCampaign -> current
            // An incoming campaign wins over the current one.
            incoming.isCampaign -> incoming
            else -> current
        }

    /** Acquisition is never sent with the social button tap. */
    fun sendAcquisitionOnSocialButton(): Boolean = false

    /** True in register mode once the terms are accepted. */
    fun finishSocialCreateImmediately(
        registerMode: Boolean,
        termsAccepted: Boolean,
    ): Boolean = registerMode && termsAccepted

    /** Null without analytics opt-in; otherwise the resolved acquisition, else `(direct)`. */
    fun forRegistration(
        analyticsOptIn: Boolean,
        resolved: AcquisitionTriple?,
    ): AcquisitionTriple? {
        if (!analyticsOptIn) return null
        return resolved?.takeIf { !it.isEmpty } ?: AcquisitionTriple.DIRECT
    }

    private fun triple(
        params: Map<String, String>,
        sourceKey: String,
        mediumKey: String,
        campaignKey: String,
    ): AcquisitionTriple? {
        // This also returns null when every key is present but all values clean to empty.
        if (!params.containsKey(sourceKey) &&
            !params.containsKey(mediumKey) &&
            !params.containsKey(campaignKey)
        ) return null
        return AcquisitionTriple(
            source = clean(params[sourceKey]),
            medium = clean(params[mediumKey]),
            campaign = clean(params[campaignKey]),
        ).takeIf { !it.isEmpty }
    }

    private fun parse(raw: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        raw.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            // Key and value are decoded separately, so an encoded '=' inside a value survives. A
            // '+' becomes a space, which clean then rejects.
            val key = decode(if (eq < 0) pair else pair.substring(0, eq))
            val value = decode(if (eq < 0) "" else pair.substring(eq + 1))
            // Pairs with an empty key are dropped, and a repeated key keeps its last value.
            if (key.isNotEmpty()) out[key] = value
        }
        return out
    }

    /**
     * Keeps the `(direct)` / `(none)` tokens and values made of letters, digits, '.', '_' and '-'
     * (cut to [MAX_LEN] chars); anything else becomes empty.
     */
    fun clean(value: String?): String {
        val raw = value?.trim().orEmpty()
        // GA-style parens are legitimate attribution values here.
        if (raw.equals("(direct)", ignoreCase = true)) return "(direct)"
        if (raw.equals("(none)", ignoreCase = true)) return "(none)"
        // The cut happens before the character check, so an over-long valid value keeps its first
        // 128 chars.
        val trimmed = raw.take(MAX_LEN)
        if (trimmed.isEmpty()) return ""
        // isLetterOrDigit also accepts non-ASCII letters and digits.
        return if (trimmed.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }) {
            trimmed
        } else {
            ""
        }
    }

    private fun decode(value: String): String = try {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    } catch (_: Exception) {
        value
    }
}
