/*
 * A Preferences edit transform that stores the shown string under "tts_voice_catalog_" plus code.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

private class VoiceCatalogJsonEdit(
    private val code: String,
    private val shown: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Overwrites any earlier value stored for the same code.
        prefs[stringPreferencesKey("tts_voice_catalog_" + code)] = shown
    }
}
