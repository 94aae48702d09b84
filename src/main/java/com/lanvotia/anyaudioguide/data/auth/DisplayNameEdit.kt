package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edits the persisted display name, trimming whitespace and clearing the key when blank.
 */
internal class DisplayNameEdit(
    private val name: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val trimmed = name.trim()
        // Blank input removes the key rather than storing an empty name; " Ann " stores "Ann".
        if (trimmed.isNotBlank()) prefs[AuthRepository.KEY_DISPLAY_NAME] = trimmed
        else prefs.remove(AuthRepository.KEY_DISPLAY_NAME)
    }
}
