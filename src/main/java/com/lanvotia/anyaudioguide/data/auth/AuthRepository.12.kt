package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.core.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

@Singleton
class AuthRepository
@Inject
constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
) {
    private val tokenMutex = Mutex()

    private var sessionGeneration: Long = 0L

    private val _signedInCached = MutableStateFlow(false)

    companion object {
        private const val SECURE_PREFS_NAME = "server_auth_secure"
    }

    /**
     * Exchanges the stored refresh token at `POST /v1/auth/refresh` and persists the new pair.
     * A 401/403 answer clears the stored session.
     */
    suspend fun refreshAccessToken(): String {
        // The lock is held across the network call, so concurrent callers run one at a time and a
        // later caller reads the pair written by the earlier one.
        tokenMutex.withLock {
            // Migration runs under the same lock before reading, so a token still held in
            // DataStore is found here.
            migrateTokensFromDataStoreIfNeededLocked()
            // A blank stored refresh token fails with a null status and sends no request.
            val canonicalRefresh =
                readRefreshToken().takeIf { it.isNotBlank() }
                    ?: throw ApiException(
                        null,
                        context.getString(R.string.auth_err_session_expired),
                    )
            // Taken before the request so a session change during the call can be detected
            // afterwards.
            val generationAtStart = sessionGeneration
            val url = apiRoot() + "v1/auth/refresh"
            val response = httpClient.post(url) {
                setBody(
                    TextContent(
                        json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refresh_token = canonicalRefresh)),
                        ContentType.Application.Json,
                    )
                )
            }
            val status = response.status.value
            if (status !in 200..299) {
                if (status == 401 || status == 403) {
                    // A 401/403 clears both the DataStore session entries and the encrypted
                    // tokens, then marks the user signed out.
                    context.authDataStore.edit { it.clearSessionPreferences() }
                    clearTokensLocked()
                    _signedInCached.value = false
                    throw ApiException(status, context.getString(R.string.auth_err_session_expired))
                }
                // Any other non-2xx status, such as 500, leaves the stored tokens in place.
                throw ApiException(status, context.getString(R.string.auth_err_refresh_failed, status))
            }
            val body = response.body<RefreshResponse>()
            // A sign-out during the request invalidates this refresh.
            if (generationAtStart != sessionGeneration) {
                throw ApiException(null, context.getString(R.string.auth_err_session_expired))
            }
            writeTokensLocked(body.access_token, body.refresh_token)
            _signedInCached.value = true
            return body.access_token
        }
    }

    // Builds the master key and a new encrypted preferences instance on every call.
    private fun securePrefs(): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

}
