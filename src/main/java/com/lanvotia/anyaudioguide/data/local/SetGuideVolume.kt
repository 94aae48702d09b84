package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setGuideVolume(prefs: MutablePreferences, volume: Float) {
    // Volume is clamped to 0..2, so 2.5 saves as 2.0.
    prefs[AppSettingsRepository.KEY_GUIDE_VOLUME] = volume.coerceIn(0f, 2f)
}
