/*
 * Turns each Preferences snapshot into the hands-free wake phrase flag, emitting true only when
 * the stored string is exactly "true".
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HandsFreeWakePhraseCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T>
{
    override suspend fun emit(value: T) {
        // The runtime value must be a Preferences, or this cast throws.
        val preferences = value as Preferences
        // A missing key or text such as "TRUE" yields false.
        downstream.emit(
            preferences[AppSettingsRepository.KEY_HANDS_FREE_WAKE_PHRASE] == "true"
        )
    }
}
