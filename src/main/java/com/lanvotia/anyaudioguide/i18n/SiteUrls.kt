package com.lanvotia.anyaudioguide.i18n

/**
 * Static pages on [siteOrigin] are published per locale (e.g. `/de/privacy`).
 * Other codes fall back to `/{page}`.
 */
object SiteUrls {
    const val SITE_ORIGIN = "https://tourhelper.example"

    /** The site's origin, without a trailing `/` — env override: `AA_SITE_ORIGIN`, else [SITE_ORIGIN]. */
    fun siteOrigin(): String =
        (System.getenv("AA_SITE_ORIGIN")?.trim()?.takeIf { it.isNotEmpty() } ?: SITE_ORIGIN).trimEnd('/')

    /** Locales that have their own static content tree on the site. */
    private val CONTENT_LOCALES = setOf("de", "es", "lv")

    fun content(path: String, langCode: String): String {
        // Trimming before stripping lets " /privacy" and "privacy" build the same URL without a
        // double slash.
        val clean = path.trim().trimStart('/')
        // Case and spaces are normalised so "DE " matches; any other code, including an empty one,
        // gets the page without a locale prefix.
        val code = langCode.trim().lowercase()
        return if (code in CONTENT_LOCALES) {
            "${siteOrigin()}/$code/$clean"
        } else {
            "${siteOrigin()}/$clean"
        }
    }

    fun help(langCode: String): String = content("help", langCode)
    /**
     * The fragment is appended after the locale choice, e.g. "de" gives `/de/help#required-update`
     * while "fr" gives `/help#required-update`.
     */
    fun helpRequiredUpdate(langCode: String): String = "${help(langCode)}#required-update"
    fun privacy(langCode: String): String = content("privacy", langCode)
    fun privacyProductImprovement(langCode: String): String =
        "${privacy(langCode)}#product-improvement"

    fun privacyAppAnalytics(langCode: String): String = "${privacy(langCode)}#app-analytics"
    fun terms(langCode: String): String = content("terms", langCode)
    fun howItWorks(langCode: String): String = content("how-it-works", langCode)
    fun guides(langCode: String): String = content("guides", langCode)
    fun contact(langCode: String): String = content("contact", langCode)

    /**
     * Invite links never get a locale prefix, unlike the content pages.
     */
    fun join(inviteCode: String): String =
        "${siteOrigin()}/join/${inviteCode.trim()}"

    fun authReset(): String = "${siteOrigin()}/auth/reset"

    fun download(): String = "${siteOrigin()}/download"

    fun updateManifest(): String = "${siteOrigin()}/download/TourHelper-latest.json"
}
