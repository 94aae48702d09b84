package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.ranges.coerceIn

/** Transform for [AppSettingsRepository.setCueVolume]. */
internal fun cueVolumeEdit(volume: Float): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_CUE_VOLUME] = volume.coerceIn(0f, 2f)
}
