package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.core.content.edit
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private val KEY_ACCESS = stringPreferencesKey("access_token")
        private val KEY_REFRESH = stringPreferencesKey("refresh_token")
    }

    private val tokenMutex = Mutex()
    private var sessionGeneration: Long = 0L

    private suspend fun migrateTokensFromDataStoreIfNeeded() {
        tokenMutex.withLock {
            // Mutex is not reentrant, so code already holding tokenMutex must call the Locked
            // variant directly or it will deadlock.
            migrateTokensFromDataStoreIfNeededLocked()
        }
    }

    // Moves tokens from the legacy data store into the secure preferences, then drops them from the data store.
    private suspend fun migrateTokensFromDataStoreIfNeededLocked() {
        val prefs = context.getAuthDataStore().data.first()
        val access = prefs[KEY_ACCESS]
        val refresh = prefs[KEY_REFRESH]
        // Blank values are treated as absent and are not copied.
        if (access.isNullOrBlank() && refresh.isNullOrBlank()) return
        securePrefs().edit(commit = false) {
            if (!access.isNullOrBlank()) putString("access_token", access)
            if (!refresh.isNullOrBlank()) putString("refresh_token", refresh)
        }
        // Data store keys are removed only after the secure write is queued; an interruption
        // before this leaves them in place so migration runs again.
        context.getAuthDataStore().edit { p ->
            p.remove(KEY_ACCESS)
            p.remove(KEY_REFRESH)
        }
    }

    /**
     * A missing token reads as an empty string, never null.
     */
    private fun readAccessToken(): String = securePrefs().getString("access_token", null).orEmpty()

    private fun readRefreshToken(): String = securePrefs().getString("refresh_token", null).orEmpty()

    private fun writeTokensLocked(access: String, refresh: String) {
        securePrefs().edit(commit = false) {
            putString("access_token", access)
            putString("refresh_token", refresh)
        }
    }

    suspend fun replaceSessionTokens(access: String, refresh: String) {
        tokenMutex.withLock {
            writeTokensLocked(access, refresh)
            // Incremented under the same lock as the write, so lock holders see tokens and
            // generation change together.
            sessionGeneration++
        }
    }

    private fun clearTokensLocked() {
        securePrefs().edit(commit = false) {
            remove("access_token")
            remove("refresh_token")
            remove("reauth_password")
        }
    }

    fun clearReauthPassword() {
        securePrefs().edit(commit = false) { remove("reauth_password") }
    }

}
