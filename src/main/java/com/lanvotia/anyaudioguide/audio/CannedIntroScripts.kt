/*
 * Supplies canned guide phrases from string-array resources, resolved under a locale built from a
 * language code. The codes de, lv and es map to their own locales, and any other code uses
 * English. Offline delegates to GuideServiceUnavailable.offlineVariants, while every other kind
 * reads its array through arrayRes and falls back to English when the localized array is empty.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import android.content.res.Configuration
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import java.util.Locale

/**
 * Bundled text fallbacks, localized by language code with English as the fallback.
 */
object CannedIntroScripts {
    /**
     * This overload always uses English.
     */
    fun scriptsFor(kind: CannedIntroKind, context: Context): List<String> =
        scriptsFor(kind, "en", context)

    fun scriptsFor(kind: CannedIntroKind, languageCode: String, context: Context): List<String> {
        // Normalizes input such as " DE " to "de"; a blank code becomes "en".
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        val localized = localizedContext(context, lang)
        return when (kind) {
            CannedIntroKind.Offline ->
                GuideServiceUnavailable.offlineVariants(localized)
            else ->
                localized.resources.getStringArray(arrayRes(kind)).toList()
                    .ifEmpty {
                        // An empty English array ends the fallback with an empty list, so it
                        // recurses at most once.
                        if (lang == "en") emptyList()
                        else scriptsFor(kind, "en", context)
                    }
        }
    }

    fun pickRandom(
        kind: CannedIntroKind,
        context: Context,
        languageCode: String = "en",
    ): Pair<Int, String> {
        val scripts = scriptsFor(kind, languageCode, context)
        // Requires scriptsFor to return at least one entry; random() on an empty range throws
        // NoSuchElementException.
        val index = scripts.indices.random()
        return index to scripts[index]
    }

    fun previewText(
        context: Context,
        languageCode: String = "en",
    ): String {
        val localized = localizedContext(context, languageCode)
        // Unlike scriptsFor, this does no fallback of its own; unsupported codes simply resolve
        // under the English locale.
        return localized.getString(R.string.canned_preview_text)
    }

    /**
     * The when is exhaustive, so every new kind needs an array resource here.
     */
    private fun arrayRes(kind: CannedIntroKind): Int = when (kind) {
        CannedIntroKind.TourSetup -> R.array.canned_tour_setup
        CannedIntroKind.TourStart -> R.array.canned_tour_start
        CannedIntroKind.BudgetExhausted -> R.array.canned_budget_exhausted
        CannedIntroKind.Offline -> R.array.guide_offline
        CannedIntroKind.ClipWait -> R.array.canned_clip_wait
        CannedIntroKind.NaturalPause -> R.array.canned_natural_pause
        CannedIntroKind.ClipWaitFailed -> R.array.canned_clip_wait_failed
        CannedIntroKind.ClipWaitOffline -> R.array.canned_clip_wait_offline
        CannedIntroKind.ClipWaitServerDown -> R.array.canned_clip_wait_server_down
        CannedIntroKind.ServiceTrouble -> R.array.canned_service_trouble
        CannedIntroKind.ServiceTroubleRetry -> R.array.canned_service_trouble_retry
        CannedIntroKind.SpotifyApprove -> R.array.canned_spotify_approve
    }

    private fun localizedContext(context: Context, languageCode: String): Context {
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        val locale = when (lang) {
            "de" -> Locale.GERMAN
            "lv" -> Locale("lv")
            "es" -> Locale("es")
            else -> Locale.ENGLISH
        }
        // Copies the current configuration and changes only the locale; createConfigurationContext
        // returns a new context and leaves the passed-in one unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
