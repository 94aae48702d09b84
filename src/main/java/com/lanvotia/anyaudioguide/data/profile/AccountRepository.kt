package com.lanvotia.anyaudioguide.data.profile

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class AccountRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
) {
    private var cachedReauthToken: String? = null
    private var reauthExpiresAtMs: Long = 0L

    // -- Re-auth token cache --

    fun cacheReauthToken(
        token: String,
        expiresInSec: Int = 0,
        expiresAtIso: String = "",
    ) {
        cachedReauthToken = token
        reauthExpiresAtMs = when {
            // Multiplying by 1000L makes the product a Long, so large expiresInSec values don't
            // overflow Int. For example, 900 gives now + 900_000 ms.
            expiresInSec > 0 -> System.currentTimeMillis() + expiresInSec * 1000L
            // An unparseable ISO timestamp falls back to the default TTL rather than throwing, so
            // the token is still cached.
            expiresAtIso.isNotBlank() -> runCatching {
                Instant.parse(expiresAtIso).toEpochMilli()
            }.getOrElse { System.currentTimeMillis() + DEFAULT_REAUTH_TTL_MS }
            else -> System.currentTimeMillis() + DEFAULT_REAUTH_TTL_MS
        }
    }

    /** Returns the cached token if it hasn't expired yet; null otherwise. */
    fun peekReauthToken(): String? {
        val token = cachedReauthToken ?: return null
        // An expiry of 0 counts as "no expiry". cacheReauthToken always sets a positive value, and
        // clearReauthToken resets it to 0 along with the token.
        if (reauthExpiresAtMs > 0 && System.currentTimeMillis() >= reauthExpiresAtMs) {
            // Clearing here means later calls return null at the first check without rereading the
            // clock.
            clearReauthToken()
            return null
        }
        return token
    }

    fun requireReauthToken(): String {
        // Thrown with no status code and a message asking the user to confirm their password.
        return peekReauthToken() ?: throw ApiException(
            null,
            context.getString(R.string.account_err_confirm_password),
        )
    }

    /** Forget the cached token. */
    fun clearReauthToken() {
        cachedReauthToken = null
        reauthExpiresAtMs = 0L
    }

    // -- Re-authentication --

    /**
     * Verify the user's password and cache the returned re-auth token.
     * Throws [ApiException] when the request fails.
     */
    suspend fun reauth(password: String): ReauthResult {
        val url = auth.apiRoot() + "v1/auth/reauth"
        val response = authorizedHttp.post(url) {
            setBody(
                TextContent(
                    json.encodeToString(ReauthRequest.serializer(), ReauthRequest(password)),
                    ContentType.Application.Json,
                ),
            )
        }
        // On a non-2xx status nothing is cached, so any earlier cached token stays as it was.
        if (!response.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_reauth),
                response.status.value,
                response.bodyAsText(),
            )
        }
        val result = response.body<ReauthResult>()
        // Caching before returning lets requireReauthToken succeed right after this call.
        cacheReauthToken(result.reauth_token, result.expires_in, result.expires_at)
        return result
    }

    /** Re-authenticate with a Google ID token via [reauthSocial]. */
    suspend fun reauthGoogle(idToken: String, nonce: String): ReauthResult =
        reauthSocial("google", idToken, nonce = nonce)

    /**
     * Verify an already-minted sign-in against [provider] and mint the same
     * re-auth token [reauth] does, no password needed.
     */
    suspend fun reauthSocial(
        provider: String,
        idToken: String,
        accessToken: String = "",
        nonce: String = "",
    ): ReauthResult {
        // Trimming keeps stray whitespace in provider out of the URL path.
        val url = auth.apiRoot() + "v1/auth/${provider.trim()}/reauth"
        val response = authorizedHttp.post(url) {
            setBody(
                TextContent(
                    json.encodeToString(
                        ReauthSocialRequest.serializer(),
                        ReauthSocialRequest(
                            id_token = idToken,
                            access_token = accessToken,
                            nonce = nonce,
                            raw_nonce = nonce,
                        ),
                    ),
                    ContentType.Application.Json,
                ),
            )
        }
        if (!response.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_reauth),
                response.status.value,
                response.bodyAsText(),
            )
        }
        val result = response.body<ReauthResult>()
        cacheReauthToken(result.reauth_token, result.expires_in, result.expires_at)
        return result
    }

    companion object {
        const val DEFAULT_REAUTH_TTL_MINUTES = 15
        /**
         * 15 * 60_000L = 900_000 ms, computed as a Long.
         */
        private const val DEFAULT_REAUTH_TTL_MS = DEFAULT_REAUTH_TTL_MINUTES * 60_000L
    }
}
