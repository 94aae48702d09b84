package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode

internal fun setGuideSoundMode(prefs: MutablePreferences, mode: GuideSoundMode) {
    // Saves mode.persistValue rather than the mode object itself.
    prefs[AppSettingsRepository.KEY_GUIDE_SOUND_MODE] = mode.persistValue
}
