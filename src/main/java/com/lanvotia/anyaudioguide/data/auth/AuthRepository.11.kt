package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
) {
    /** Serializes token migration, logout and token clearing. */
    private val tokenMutex = Mutex()

    /** Guards the launch-account state (epoch, loaded flag, voice). */
    private val launchAccountMutex = Mutex()

    private var launchAccountLoaded = false

    /** Bumped on logout so launch-account work started earlier can tell it is stale. */
    @Volatile private var launchEpoch = 0

    private var launchVoice: Map<String, String>? = null

    /** Increments on each sign-out. */
    private var sessionGeneration: Long = 0L

    private val _signedInCached = MutableStateFlow(false)

    /**
     * Launch-account state is reset under its own mutex before the token work, and the two locks
     * are never held together here.
     */
    suspend fun logout() {
        launchAccountMutex.withLock {
            launchEpoch++
            launchAccountLoaded = false
            launchVoice = null
        }
        tokenMutex.withLock {
            // Runs before the refresh token is read, so the read below follows any migration.
            migrateTokensFromDataStoreIfNeededLocked()
            sessionGeneration += 1L
            val refresh = readRefreshToken()
            // With no refresh token there is nothing to revoke, so the server call is skipped.
            if (!refresh.isBlank()) {
                // Best effort: a failed server-side logout does not stop the local sign-out.
                runCatching {
                    httpClient.post(apiRoot() + "v1/auth/logout") {
                        setBody(
                            TextContent(
                                json.encodeToString(RefreshRequest(refresh)),
                                ContentType.Application.Json,
                            )
                        )
                    }
                }
            }
            // Clears every key in the auth store, including user id and display name, not only
            // tokens.
            context.authDataStore.edit { prefs ->
                prefs.clear()
            }
            clearTokensLocked()
            // Set last, after both stores are cleared.
            _signedInCached.value = false
        }
    }

    suspend fun bearerAccessToken(): String {
        migrateTokensFromDataStoreIfNeeded()
        val t = readAccessToken()
        if (t.isBlank()) {
            // A blank token fails here without any network call.
            throw ApiException(null, message = context.getString(R.string.auth_err_sign_in_continue))
        }
        return t
    }

    /**
     * Null when no user id is stored, as after logout.
     */
    suspend fun currentUserId(): Long? =
        context.authDataStore.data.first()[KEY_USER_ID]

    suspend fun updateDisplayName(name: String?) {
        context.authDataStore.edit { prefs ->
            if (name == null) {
                prefs.remove(KEY_DISPLAY_NAME)
            } else {
                prefs[KEY_DISPLAY_NAME] = name
            }
        }
    }

    companion object {
        internal val KEY_USER_ID: Preferences.Key<Long> = longPreferencesKey("user_id")
    }
}
