package com.lanvotia.anyaudioguide.i18n

/**
 * Static pages on [SITE_ORIGIN] are published per locale (e.g. `/de/privacy`).
 * Other codes fall back to `/{page}`.
 */
object SiteUrls {
    const val SITE_ORIGIN = "https://tourhelper.example"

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
            "$SITE_ORIGIN/$code/$clean"
        } else {
            "$SITE_ORIGIN/$clean"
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
        "$SITE_ORIGIN/join/${inviteCode.trim()}"

    fun authReset(): String = "$SITE_ORIGIN/auth/reset"

    fun download(): String = "$SITE_ORIGIN/download"

    fun updateManifest(): String = "$SITE_ORIGIN/download/TourHelper-latest.json"
}
