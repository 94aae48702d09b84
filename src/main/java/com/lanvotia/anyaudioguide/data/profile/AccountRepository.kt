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
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The signed-in account's own self-service operations, sent through the raw [AuthorizedHttp].
 */
// AccountRepository handles changing and confirming the account email address
// through the authorized HTTP client.
// Account pause, resume and delete requests: each posts to the API and clears the
// stored reauth token on success.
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
                        SocialReauthRequest.serializer(),
                        SocialReauthRequest(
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

    /**
     * `POST /v1/me/password` — change the account password, authorized by [reauthToken]. On success the
     * reauth token is cleared, and a returned replacement token set is stored before returning control
     * to the caller.
     */
    suspend fun changePassword(reauthToken: String, newPassword: String) {
        val response = authorizedHttp.post(auth.apiRoot() + "v1/me/password") {
            // The body is encoded with the injected Json and sent as explicit JSON text.
            setBody(
                TextContent(
                    json.encodeToString(ChangePasswordRequest.serializer(), ChangePasswordRequest(reauthToken, newPassword)),
                    ContentType.Application.Json,
                ),
            )
        }
        // A failed status throws before the reauth token is cleared, so the caller still holds it
        // after the error.
        if (!response.status.isSuccess()) {
            throw apiError(context.getString(R.string.api_step_change_password), response.status.value, response.bodyAsText())
        }
        // An unreadable success body is tolerated; the password change itself already succeeded.
        val result = runCatching { response.body<ChangePasswordResult>() }.getOrNull()
        val access = result?.access_token
        val refresh = result?.refresh_token
        // Tokens are stored only as a complete pair. If either is missing or blank, the whole set
        // is ignored and the current session tokens stay in place.
        if (!access.isNullOrBlank() && !refresh.isNullOrBlank()) {
            auth.replaceSessionTokens(access, refresh)
        }
        // This runs only after a successful status, and after any replacement tokens have been
        // stored.
        clearReauthToken()
    }

    /**
     * Request a change of the account e-mail using a re-authentication token.
     * The new address is trimmed before it is sent; the current session tokens
     * are not replaced here.
     */
    suspend fun changeEmail(reauthToken: String, newEmail: String): ChangeEmailResult {
        // The path is appended to apiRoot() with no separator, so apiRoot() must end with a slash.
        val response = authorizedHttp.post("${auth.apiRoot()}v1/me/email") {
            // The injected Json instance decides the request's JSON shape.
            setBody(TextContent(
                json.encodeToString(
                    ChangeEmailRequest.serializer(),
                    ChangeEmailRequest(
                        reauth_token = reauthToken,
                        new_email = newEmail.trim(),
                    ),
                ),
                ContentType.Application.Json,
            ))
        }
        if (response.status.isSuccess()) return response.body()
        throw apiError(
            context.getString(R.string.api_step_change_email),
            response.status.value,
            response.bodyAsText(),
        )
    }

    /**
     * Confirm a new-e-mail token. When the response carries both a non-blank
     * access token and refresh token, they replace the current session tokens.
     */
    suspend fun confirmEmail(token: String): ConfirmEmailResult {
        // Whitespace around a pasted token is trimmed before it is sent.
        val response = authorizedHttp.post("${auth.apiRoot()}v1/me/email/confirm") {
            setBody(TextContent(
                json.encodeToString(
                    ConfirmEmailRequest.serializer(),
                    ConfirmEmailRequest(token = token.trim()),
                ),
                ContentType.Application.Json,
            ))
        }
        // A non-success response is never decoded. Its raw body text and status code go to
        // apiError, and the session tokens are left unchanged.
        val result: ConfirmEmailResult = if (response.status.isSuccess()) response.body()
        else throw apiError(
            context.getString(R.string.api_step_confirm_email),
            response.status.value, response.bodyAsText(),
        )
        val newAccess = result.access_token
        val newRefresh = result.refresh_token
        // Tokens are replaced only as a pair. If either is null or blank, the current session
        // stays as it is, so a new access token is never stored beside an old refresh token.
        if (!newAccess.isNullOrBlank() && !newRefresh.isNullOrBlank()) {
            auth.replaceSessionTokens(newAccess, newRefresh)
        }
        return result
    }

    suspend fun pauseAccount(reauthToken: String) {
        // The path has no leading slash, so apiRoot() must end with "/" for the URL to join
        // correctly.
        val response = authorizedHttp.post(auth.apiRoot() + "v1/me/pause") {
            setBody(
                TextContent(
                    json.encodeToString(ReauthBody.serializer(), ReauthBody(reauthToken)),
                    ContentType.Application.Json,
                ),
            )
        }
        // isSuccess covers 200..299. The response body is read into the error so the server's
        // message reaches the caller.
        if (!response.status.isSuccess()) {
            throw apiError(
                step = context.getString(R.string.api_step_pause_account),
                status = response.status.value,
                bodyText = response.bodyAsText(),
            )
        }
        // Runs only after a 2xx status. Any other status throws above, so the stored reauth token
        // is kept when a request fails.
        clearReauthToken()
    }

    suspend fun resumeAccount(reauthToken: String) {
        val response = authorizedHttp.post(auth.apiRoot() + "v1/me/resume") {
            setBody(
                TextContent(
                    json.encodeToString(ReauthBody.serializer(), ReauthBody(reauthToken)),
                    ContentType.Application.Json,
                ),
            )
        }
        if (!response.status.isSuccess()) {
            throw apiError(
                step = context.getString(R.string.api_step_resume_account),
                status = response.status.value,
                bodyText = response.bodyAsText(),
            )
        }
        clearReauthToken()
    }

    /**
     * confirmation is sent in the request body as given. Callers that omit it send "DELETE".
     */
    suspend fun deleteAccount(reauthToken: String, confirmation: String = "DELETE") {
        val response = authorizedHttp.post(auth.apiRoot() + "v1/me/delete") {
            setBody(
                TextContent(
                    json.encodeToString(
                        DeleteAccountRequest.serializer(),
                        DeleteAccountRequest(reauth_token = reauthToken, confirmation = confirmation),
                    ),
                    ContentType.Application.Json,
                ),
            )
        }
        if (!response.status.isSuccess()) {
            throw apiError(
                step = context.getString(R.string.api_step_delete_account),
                status = response.status.value,
                bodyText = response.bodyAsText(),
            )
        }
        clearReauthToken()
    }

    @Serializable
    private data class ChangeEmailRequest(val reauth_token: String, val new_email: String)

    @Serializable
    data class ChangeEmailResult(val pending_email: String, val resend_after: Int = 60)

    /** Submits a support request with trimmed subject and body. Returns on a successful
     *  status; otherwise throws an [ApiException] built from the response. */
    suspend fun submitSupport(subject: String, body: String) {
        val response = authorizedHttp.post("${auth.apiRoot()}v1/support") {
            // Encoded with the injected Json and sent as JSON-typed text; subject and body are
            // trimmed first.
            setBody(
                TextContent(
                    json.encodeToString(SupportRequest(subject.trim(), body.trim())),
                    ContentType.Application.Json,
                )
            )
        }
        if (response.status.isSuccess()) return
        val step = context.getString(R.string.api_step_support)
        /**
         * The body is read only on failure so the server's error text can reach the caller.
         */
        throw apiError(step, response.status.value, response.bodyAsText())
    }

    // Decode `{"error": "..."}`; fall back to a generic failure string that names the
    // step and status.
    private suspend fun apiError(step: String, status: Int, bodyText: String): ApiException {
        // If the body is not JSON or has no "error" field, decoding throws and the localized
        // step-and-status text is used instead.
        val message = runCatching {
            json.decodeFromString<ErrorBody>(bodyText).error
        }.getOrElse { context.getString(R.string.api_step_failed, step, status) }
        return ApiException(status, message)
    }

    /**
     * Snake_case property names become the JSON keys as written.
     */
    @Serializable
    private data class ChangePasswordRequest(val reauth_token: String, val new_password: String)

    /**
     * Fields missing from the response take their defaults, so a body without ok reads as success
     * and absent tokens stay null.
     */
    @Serializable
    private data class ChangePasswordResult(
        val ok: Boolean = true,
        val access_token: String? = null,
        val refresh_token: String? = null,
    )

    @Serializable
    private data class ConfirmEmailRequest(val token: String)


    /**
     * Fields missing from the JSON take these defaults, so an absent "ok" decodes as true.
     */
    @Serializable
    data class ConfirmEmailResult(
        val ok: Boolean = true,
        val access_token: String? = null,
        val refresh_token: String? = null,
        val user: ConfirmEmailUser? = null
    )

    @Serializable
    data class ConfirmEmailUser(
        val id: Long = 0, val email: String = "", val display_name: String = ""
    )

    // Private serializable request and response body types that the repository sends and receives
    // for account changes.

    @Serializable
    private data class ReauthRequest(val password: String)

    /**
     * Property names become the JSON keys, so renaming reauth_token changes the wire format.
     */
    @Serializable
    private data class ReauthBody(val reauth_token: String)

    /**
     * reauth_token here uses the same snake_case JSON key as ReauthBody.
     */
    @Serializable
    private data class DeleteAccountRequest(val reauth_token: String, val confirmation: String)

    /** A JSON `{error}` body; `error` falls back to "error" when the field is absent. */
    @Serializable
    private data class ErrorBody(val error: String = "error")

    /**
     * Only reauth_token is required when decoding; missing expiry fields fall back to an empty
     * string and zero.
     */
    @Serializable
    data class ReauthResult(
        val reauth_token: String,
        val expires_at: String = "",
        val expires_in: Int = 0,
    )

    @Serializable
    private data class SocialReauthRequest(
        val id_token: String = "",
        val access_token: String = "",
        val nonce: String = "",
        val raw_nonce: String = "",
    )

    /**
     * Neither field has a default, so both must be supplied.
     */
    @Serializable
    private data class SupportRequest(
        val subject: String,
        val body: String,
    )

    companion object {
        const val DEFAULT_REAUTH_TTL_MINUTES = 15
        /**
         * 15 * 60_000L = 900_000 ms, computed as a Long.
         */
        private const val DEFAULT_REAUTH_TTL_MS = DEFAULT_REAUTH_TTL_MINUTES * 60_000L
    }
}
