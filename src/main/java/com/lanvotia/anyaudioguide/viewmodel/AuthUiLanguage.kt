/*
 * Saves a language code in app settings and applies it as the app locale.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.i18n.AppLocaleController

internal suspend fun AuthViewModel.applyUiLanguage(languageCode: String) {
    // For example, " DE " becomes "de", and blank input falls back to "en".
    val lang = languageCode.trim().lowercase().ifBlank { "en" }
    appSettings.setGuideLanguageCode(lang)
    AppLocaleController.apply(lang)
}
