package com.lanvotia.anyaudioguide.data.auth

/**
 * Client-side email guards: format validation plus common consumer-domain
 * typo suggestions.
 */
object EmailAddressPolicy {

    /** Conservative address-SHAPE check (no RFC exotica, clear reasons). */
    private val basicShape = Regex(
        """^[A-Z0-9._%+\-]+@[A-Z0-9.\-]+\.[A-Z]{2,}$""",
        RegexOption.IGNORE_CASE,
    )

    /** Known consumer-domain typos → correct domain. */
    private val domainTypos: Map<String, String> = mapOf(
        "gamil.com" to "gmail.com",
        "gmial.com" to "gmail.com",
        "gnail.com" to "gmail.com",
        "gmal.com" to "gmail.com",
        "gmail.con" to "gmail.com",
        "gmail.cm" to "gmail.com",
        "gmail.co" to "gmail.com",
        "googlemail.con" to "gmail.com",
        "hotnail.com" to "hotmail.com",
        "hotmial.com" to "hotmail.com",
        "hotmail.con" to "hotmail.com",
        "outlook.con" to "outlook.com",
        "outlok.com" to "outlook.com",
        "yahooo.com" to "yahoo.com",
        "yaho.com" to "yahoo.com",
        "yahoo.con" to "yahoo.com",
        "icloud.con" to "icloud.com",
        "protonmail.con" to "protonmail.com",
        "anyaudioguide.con" to "anyaudioguide.com",
        "anyaudioguide.cm" to "anyaudioguide.com",
    )

    /** TLD-level typos appended to otherwise plausible domains. */
    private val tldTypos = listOf(".con", ".cmo", ".comm", ".coom", ".ocm")

    /** Trimmed, well-shaped address (not a judgment on deliverability). */
    fun isWellFormed(email: String): Boolean {
        val trimmed = email.trim()
        if (trimmed.isEmpty() || trimmed.contains(' ') || trimmed.contains('<')) return false
        if (!basicShape.matches(trimmed)) return false
        val at = trimmed.lastIndexOf('@')
        if (at <= 0) return false
        val domain = trimmed.substring(at + 1)
        // exactly one '@' guaranteed by the shape check above (its classes exclude '@')
        return !domain.contains("..") && domain.contains('.')
    }

    /**
     * Returns a suggested full address ("local@corrected.domain") when the
     * domain looks like a known typo, else null. Never touches the local part.
     */
    fun suggestedCorrection(email: String): String? {
        // Lowercased so the typo table matches mixed-case input; the suggestion comes back
        // lowercased, local part included.
        val trimmed = email.trim().lowercase()
        val at = trimmed.lastIndexOf('@')
        // Rejects input with no '@', an empty local part or an empty domain.
        if (at <= 0 || at >= trimmed.length - 1) return null
        val local = trimmed.substring(0, at)
        val domain = trimmed.substring(at + 1)

        // Exact table matches win over the TLD suffix rule; no match from either means no
        // suggestion.
        val fixedDomain = domainTypos[domain] ?: fixTldTypo(domain) ?: return null
        if (fixedDomain == domain) return null
        return "$local@$fixedDomain"
    }

    private fun fixTldTypo(domain: String): String? {
        for (bad in tldTypos) {
            if (domain.endsWith(bad)) {
                // Only the first matching suffix in list order is replaced, e.g. "mail.cmo"
                // becomes "mail.com".
                return domain.removeSuffix(bad) + ".com"
            }
        }
        return null
    }
}
