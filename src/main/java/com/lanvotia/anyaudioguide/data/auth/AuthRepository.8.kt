package com.lanvotia.anyaudioguide.data.auth

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import com.lanvotia.anyaudioguide.data.remote.ApiException

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Auth against the server's `/v1/auth` endpoints; the session is kept in the auth Preferences DataStore.
 */
@Singleton
class AuthRepository internal constructor(
    private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
    private val _signedInCached: MutableStateFlow<Boolean>,
    private val localAccountCacheCleaner: LocalAccountCacheCleaner,
    private val tokenMutex: Mutex,
) {
    companion object {
        internal val KEY_USER_ID = longPreferencesKey("user_id")
    }

    suspend fun resetPassword(token: String, newPassword: String) {
        // The reset token is trimmed; the new password is sent unchanged.
        val response = httpClient.post("${apiRoot()}v1/auth/reset-password") {
            setBody(
                TextContent(
                    json.encodeToString(ResetPasswordRequest(token = token.trim(), new_password = newPassword)),
                    ContentType.Application.Json,
                ),
            )
        }
        val code = response.status.value
        // Any status outside 200..299 throws; a 2xx response returns without reading the body.
        if (code !in 200..299) {
            // Prefer the server's error message; fall back to a generic one with the status code.
            val msg = try {
                response.body<ErrorBody>().error
            } catch (e: Exception) {
                context.getString(R.string.auth_err_reset_failed, code)
            }
            throw ApiException(code, msg)
        }
    }

    private suspend fun persistSession(body: TokenResponse) {
        tokenMutex.withLock {
            // Read the stored user id before the edit below overwrites it. The cleaner compares
            // the old value with the new one, so this read must stay ahead of the write.
            val prevUserId = context.authDataStore.data.first()[KEY_USER_ID]
            localAccountCacheCleaner.onAuthenticated(
                newUserId = body.user.id,
                previousUserIdInPreferences = prevUserId,
            )
            context.authDataStore.edit { prefs ->
                prefs[KEY_USER_ID] = body.user.id
            }
            // Called while tokenMutex is held, so token writes don't interleave with other holders
            // of the same mutex.
            writeTokensLocked(body.access_token, body.refresh_token)
            // Set only after the user id and tokens are stored, so observers never see signed-in
            // before the session exists.
            _signedInCached.value = true
        }
        // Loading the account after sign-in is best effort.
        runCatching { loadLaunchAccount() }
    }
}
