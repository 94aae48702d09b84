/*
 * Sets and reads the app's per-app UI language through AppCompatDelegate and builds
 * date-formatting locales from a language code. apply falls back to English for blank or
 * unsupported codes, and the formatting helpers default to the currently applied language.
 */
package com.lanvotia.anyaudioguide.i18n

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object AppLocaleController {
    fun apply(languageCode: String) {
        val code = languageCode.trim().lowercase().ifBlank { "en" }
        // Codes outside the UI locales fall back too, e.g. " FR " becomes fr, then en unless fr is
        // a UI locale.
        val tag = if (GuideLanguages.isUiLocale(code)) code else "en"
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    fun currentAppLanguageTag(): String {
        val locale = AppCompatDelegate.getApplicationLocales()
        return if (!locale.isEmpty) {
            locale[0]?.language?.lowercase() ?: "en"
        } else {
            // With no app locale set, the device language is returned, which need not be one that
            // apply accepts.
            Locale.getDefault().language.lowercase()
        }
    }

    /**
     * Formatting locale for dates.
     * English takes the device country (e.g. GB → en-GB), falling back to en-US.
     */
    fun formattingLocale(appLanguageCode: String = currentAppLanguageTag()): Locale {
        val lang = appLanguageCode.trim().lowercase().ifBlank { "en" }
        val device = Locale.getDefault()
        // Only English takes a country; every other code, listed or not, gives a language-only
        // locale.
        return when (lang) {
            "en" -> {
                val country = device.country.ifBlank { "US" }
                Locale(lang, country)
            }
            "de" -> Locale(lang)
            "lv" -> Locale(lang)
            "es" -> Locale(lang)
            else -> Locale(lang)
        }
    }

    fun mediumDateFormatter(appLanguageCode: String = currentAppLanguageTag()): DateTimeFormatter =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(formattingLocale(appLanguageCode))
}
