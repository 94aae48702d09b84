/*
 * Builds the device signals for account creation by pairing a per-install id with the platform
 * Android ID. signals() reads the install id from the shared preferences DataStore, writes a new
 * random UUID only when none is stored, and reuses that stored value on later calls, while the
 * Android ID is read on each call.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Per-install device signals: persistent install UUID (DataStore) and Android ID.
 */
@Singleton
class CreateSignalsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    suspend fun signals(): CreateDeviceSignals {
        val key = stringPreferencesKey("install_id")
        // Trimming and orEmpty treat a missing key and a whitespace-only value the same way, as
        // blank.
        val existing = context.installIdStore.data.first()[key]?.trim().orEmpty()
        // Generate and persist a new install id when none is stored yet.
        val installId = if (existing.isNotBlank()) {
            existing
        } else {
            val fresh = UUID.randomUUID().toString()
            context.installIdStore.edit { it[key] = fresh }
            fresh
        }
        return CreateDeviceSignals(
            installId = installId,
            androidId = androidId(),
        )
    }

    /**
     * A null Android ID becomes an empty string instead of an error.
     */
    @SuppressLint("HardwareIds")
    private fun androidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            .orEmpty()
}
