package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs

internal fun setGuideStyle(prefs: MutablePreferences, style: GuideStylePrefs) {
    // Each value is clamped rather than rejected before it is stored, so 1.4 is saved as 1.0 and
    // -0.2 as 0.0.
    prefs[AppSettingsRepository.KEY_STYLE_LENGTH] = style.length.coerceIn(0f, 1f)
    prefs[AppSettingsRepository.KEY_STYLE_FUN] = style.funFactor.coerceIn(0f, 1f)
    prefs[AppSettingsRepository.KEY_STYLE_HISTORY] = style.historyDepth.coerceIn(0f, 1f)
    prefs[AppSettingsRepository.KEY_STYLE_AFFIRMATION] = style.affirmation.coerceIn(0f, 1f)
}
