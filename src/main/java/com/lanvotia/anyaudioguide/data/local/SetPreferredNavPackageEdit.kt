/*
 * Sets or clears the navigation package chosen for a single trip, under a key built from that
 * trip's id.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPreferredNavPackageEdit(
    private val tripId: Long,
    private val pkg: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Null counts as blank too, so it also removes the entry.
        val key = AppSettingsRepository.preferredNavPackageKey(tripId)
        // A blank package clears the per-trip preference.
        if (pkg.isNullOrBlank()) prefs.remove(key) else prefs[key] = pkg
    }
}
