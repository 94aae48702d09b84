package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.lanvotia.anyaudioguide.domain.model.GuideLanguages

/** Transform for [AppSettingsRepository.setGuideLanguageCode]. */
internal fun guideLanguageCodeEdit(code: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_GUIDE_LANGUAGE_CODE] =
        GuideLanguages.fromCode(code).code
}
