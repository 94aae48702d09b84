package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * JWT storage + login. Access/refresh tokens persist via DataStore; the public API never returns
 * raw JWT strings so they stay out of logs. Repository logs never include tokens.
 */
@Singleton
class AuthRepository @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
) {
    /**
     * Backend root ending with `/` (e.g. `http://192.168.1.5:8080/`) — env override: `AA_API_ROOT`,
     * else the default root.
     */
    fun apiRoot(): String {
        val env = System.getenv("AA_API_ROOT")?.trim()?.takeIf { it.isNotEmpty() }
        return env ?: DEFAULT_API_ROOT
    }

    val isLoggedIn: Flow<Boolean> = getAuthDataStore(context).data.map { prefs ->
        prefs[authAccessTokenKey]?.isNotBlank() == true
    }

    /**
     * Returns the stored access JWT or blank when logged out. The value is never logged.
     */
    private fun readAccessToken(): String = runBlocking {
        // Blocks the calling thread until DataStore emits its first snapshot, even when called
        // from a suspend function.
        getAuthDataStore(context).data.first()[authAccessTokenKey].orEmpty()
    }

    /**
     * login(identifier, password) — POST /v1/auth/login; persists tokens on success. Never logs
     * the tokens (only success / failure).
     */
    suspend fun login(identifier: String, password: String): Boolean {
        val response = httpClient.post("${apiRoot()}v1/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(identifier, password))
        }
        if (response.status.value !in 200..299) return false
        val tokens = runCatching { response.body<AuthTokensDto>() }.getOrNull() ?: return false
        val access = tokens.access?.trim().orEmpty()
        val refresh = tokens.refresh?.trim().orEmpty()
        // Both tokens are required; a response with only one stores nothing.
        if (access.isEmpty() || refresh.isEmpty()) return false
        // All keys are written in one DataStore edit, so readers never see new tokens with an old
        // name.
        getAuthDataStore(context).edit { prefs ->
            prefs[authAccessTokenKey] = access
            prefs[authRefreshTokenKey] = refresh
            val name = identifier.trim()
            // A blank identifier clears any display name left from an earlier login.
            if (name.isNotEmpty()) prefs[authDisplayNameKey] = name else prefs.remove(authDisplayNameKey)
        }
        return true
    }

    /**
     * refreshSignupReview() - GET /v1/me and persist the account signup review.
     * Returns the latest signup_review value, or "none" if re-fetch failed.
     */
    suspend fun refreshSignupReview(): String {
        val token = readAccessToken()
        if (token.isBlank()) return "none"
        val response = httpClient.get("${apiRoot()}v1/me") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        if (response.status.value !in 200..299) return "none"
        val me = runCatching { response.body<MeSignupDto>() }.getOrNull()
        // A null body or blank value becomes "none", and that is persisted. Non-2xx responses
        // return early without writing.
        val review = me?.signup_review?.trim().orEmpty().ifBlank { "none" }
        getAuthDataStore(context).edit { prefs -> prefs[authSignupReviewKey] = review }
        return review
    }

    companion object
}
