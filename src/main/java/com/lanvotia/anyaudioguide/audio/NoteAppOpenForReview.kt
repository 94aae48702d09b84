package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import androidx.datastore.preferences.core.MutablePreferences

/**
 * Counts one session open for the review signal: shifts the last-known
 * open-date to "previous" (empty when there was none), then stamps
 * [todayKey] as the last open.
 */
internal suspend fun MutablePreferences.noteAppOpenForReview(last: String?, todayKey: String) {
    // A null last is stored as an empty string rather than removing the key. It comes from the
    // caller, not from this edit.
    this[AppSettingsRepository.KEY_APP_OPEN_PREVIOUS_DATE] = last.orEmpty()
    this[AppSettingsRepository.KEY_APP_OPEN_DATE] = todayKey
}
