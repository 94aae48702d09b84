/*
 * Authenticates accounts against the backend's auth endpoints and keeps the resulting session on
 * the device. Tokens go into encrypted shared preferences, while the user id, display name and
 * signup review sit in the auth Preferences DataStore. Login, social login and a token-bearing
 * registration all end in persistSession, which tells the local cache cleaner about the account
 * switch, stores the user id and tokens under tokenMutex, then tries to load the launch account
 * from /v1/me. Token migration, persistence, refresh, logout and replacement share tokenMutex, and
 * launch-account state has its own mutex that logout and a rejected refresh reset. Verification
 * polling depends on a wait ticket saved by registration or resend.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import com.lanvotia.anyaudioguide.data.remote.ApiException
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * JWT storage + login. Access/refresh tokens persist via DataStore; the public API never returns
 * raw JWT strings so they stay out of logs. Repository logs never include tokens.
 * Auth against the server's `/v1/auth` endpoints; the session is kept in the auth Preferences DataStore.
 */
@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
    private val localAccountCacheCleaner: LocalAccountCacheCleaner,
    private val biometricLoginManager: BiometricLoginManager,
) {
    /** Serializes token migration, logout and token clearing. */
    private val tokenMutex = Mutex()

    // Serializes loading of the launch account.
    /** Guards the launch-account state (epoch, loaded flag, voice). */
    private val launchAccountMutex = Mutex()
    // Whether the signed-in account has already been loaded for this launch.
    private var launchAccountLoaded = false
    // Epoch of the launch fetch: a result read under an older epoch is discarded.
    @Volatile
    private var launchEpoch = 0
    // The effective voice map carried by the launch account response, kept in memory only.
    // Null until the account has been loaded, or after consumeSessionVoice has taken it.
    private var launchVoice: Map<String, String>? = null
    /** Increments on each sign-out. */
    private var sessionGeneration = 0L
    /**
     * Background scope for the init work and for the launch-state reset after a rejected refresh;
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Cached signed-in flag, true when a non-blank access token is stored; set by init,
     * persistSession and refresh, and cleared by logout and by a 401/403 refresh.
     */
    private val _signedInCached = MutableStateFlow(false)
    val signedInCached: StateFlow<Boolean> = _signedInCached.asStateFlow()
    /**
     * Becomes true once the first init coroutine has migrated tokens, recomputed the signed-in
     * flag and tried the launch-account load; nothing in this class sets it back to false.
     */
    private val _sessionHydrated = MutableStateFlow(false)
    val sessionHydrated: StateFlow<Boolean> = _sessionHydrated.asStateFlow()

    /**
     * Backend root ending with `/` (e.g. `http://192.168.1.5:8080/`) — env override: `AA_API_ROOT`,
     * else the default root.
     */
    fun apiRoot(): String {
        // A blank or unset AA_API_ROOT falls through to the default root; a root given without a
        // trailing slash gains one below, so every `v1/...` suffix joins correctly.
        val env = System.getenv("AA_API_ROOT")?.trim()?.takeIf { it.isNotEmpty() }
        val raw = (env ?: DEFAULT_API_ROOT).trim().ifBlank { DEFAULT_API_ROOT }
        return if (raw.endsWith("/")) raw else "$raw/"
    }

    /**
     * Built from apiRoot, so it follows the AA_API_ROOT override too.
     */
    fun aiBaseUrl(): String = "${apiRoot()}v1/ai/"

    /**
     * Logout clears this key along with the rest of the store, and so does a rejected refresh, so
     * the flow then emits null.
     */
    val accountEmail = context.authDataStore.data.map { it[KEY_EMAIL] }
    val accountDisplayName = context.authDataStore.data.map { it[KEY_DISPLAY_NAME] }
    val signupReview = context.authDataStore.data.map { it[KEY_SIGNUP_REVIEW] }
    /**
     * Exposes the cached flag rather than reading storage, so it changes as soon as this class
     * signs in or out.
     */
    val isSignedIn: Flow<Boolean> = _signedInCached
    val lastUserId = context.authDataStore.data.map { it[KEY_USER_ID] }

    init {
        // A synchronous first guess, so signedInCached is right before the coroutine runs;
        // runCatching keeps a failure to open the encrypted preferences from breaking
        // construction. Tokens still held only under the legacy DataStore keys are not seen until
        // the migration below.
        runCatching { _signedInCached.value = readAccessToken().isNotBlank() }
        scope.launch {
            // Migration must run before the token is re-read; otherwise a session stored only
            // under the legacy keys would look signed out.
            migrateTokensFromDataStoreIfNeeded()
            _signedInCached.value = readAccessToken().isNotBlank()
            if (_signedInCached.value) {
                // Failures are swallowed, so sessionHydrated is still set afterwards.
                runCatching { loadLaunchAccount() }
            }
            _sessionHydrated.value = true
        }
        // Runs independently of the first coroutine: it restores pending media for the last stored
        // user id, then empties the pending trash.
        scope.launch {
            val userId = lastUserId.first()
            if (userId != null) {
                localAccountCacheCleaner.restorePendingMedia(userId)
            }
            localAccountCacheCleaner.deletePendingTrash()
        }
    }


    /**
     * Logs in. On 2xx: persists the tokens and returns the [TokenResponse.account_restored] flag.
     * On a `403` that is a needs-verification response: throws [NeedsVerificationException] carrying
     * the email, the verify-wait ticket and the signup-review value from the body. Any other non-2xx
     * surfaces the server's `{"error": ...}` message, or a generic message with the status code.
     */
    suspend fun login(email: String, password: String): Boolean {
        val url = apiRoot() + "v1/auth/login"

        // The body is the serialized LoginRequest, with a trimmed email and the password as typed,
        // sent as JSON text.
        val resp =
            httpClient.post(url) {
                setBody(
                    TextContent(
                        json.encodeToString(LoginRequest(email = email.trim(), password = password)),
                        ContentType.Application.Json,
                    )
                )
            }
        val status = resp.status.value
        if (status == 403) {
            // 仅当响应体明确是 needs-verification 时才路由到验证页；否则落到下方通用报错（避免把真正
            // 错误的密码误导向验证页）。
            val nv = runCatching { resp.body<NeedsVerificationBody>() }.getOrNull()
            if (nv != null && nv.needs_verification) {
                // The server's email wins over the typed one; the ticket and signup review are
                // passed on as the body gives them.
                throw NeedsVerificationException(
                    nv.email ?: email.trim(),
                    nv.verify_wait_ticket,
                    nv.signup_review,
                )
            }
        }
        // Every non-2xx ends here, including a 403 without needs_verification. For example, a 401
        // whose body has no readable `error` yields the localized login-failed text formatted with
        // 401.
        if (resp.status.value !in 200..299) {
            val msg = try {
                resp.body<ErrorBody>().error
            } catch (e: Exception) {
                context.getString(R.string.auth_err_login_failed, status)
            }
            throw ApiException(status, msg)
        }
        // Reached only on 2xx; a body that does not deserialize as TokenResponse throws before
        // anything is stored.
        val body = resp.body<TokenResponse>()
        // Stores the tokens and user id and tries to load the launch account before the restored
        // flag is returned.
        persistSession(body)
        return body.account_restored
    }


    /**
     * Exchanges a provider-issued [idToken] (with its [nonce]) for the backend's
     * own session tokens and stores the session. Returns `account_restored`
     * from the response.
     */
    suspend fun loginSocial(
        provider: String,
        idToken: String,
        accessToken: String? = null,
        nonce: String,
        displayName: String,
        termsAccepted: Boolean,
        termsVersion: String,
        marketingOptIn: Boolean,
        productImprovementOptIn: Boolean,
        analyticsOptIn: Boolean,
        language: String,
        password: String?,
        captchaToken: String?,
        installId: String?,
        androidId: String? = null,
        integrityToken: String = "",
        acquisition: AcquisitionTriple? = null,
    ): Boolean {
        // The provider picks the endpoint path after trimming and lowercasing, so ` Google ` posts
        // to `v1/auth/google`.
        val response = httpClient.post("${apiRoot()}v1/auth/${provider.trim().lowercase()}") {
            // The JSON is built from SocialLoginRequest, with null optionals sent as empty
            // strings, and AcquisitionJson.merge then folds the acquisition triple into it.
            setBody(
                TextContent(
                    AcquisitionJson.merge(
                        json.encodeToString(
                            SocialLoginRequest(
                                id_token = idToken,
                                access_token = accessToken.orEmpty(),
                                nonce = nonce,
                                display_name = displayName.trim(),
                                // Falls back to English when no language was chosen.
                                language = language.trim().lowercase().ifBlank { "en" },
                                terms_accepted = termsAccepted,
                                terms_version = termsVersion,
                                marketing_opt_in = marketingOptIn,
                                product_improvement_opt_in = productImprovementOptIn,
                                analytics_opt_in = analyticsOptIn,
                                password = password.orEmpty(),
                                install_id = installId.orEmpty(),
                                android_id = androidId.orEmpty(),
                                integrity_token = integrityToken,
                                captcha_token = captchaToken.orEmpty(),
                            )
                        ),
                        acquisition,
                    ),
                    ContentType.Application.Json,
                )
            )
        }
        // A 2xx stores the session exactly as login does and returns account_restored.
        if (response.status.value in 200..299) {
            val body = response.body<TokenResponse>()
            persistSession(body)
            return body.account_restored
        }
        // The error body carries a machine-readable code; captcha and terms
        // challenges become typed exceptions, anything else an ApiException.
        val errBody = runCatching { response.body<ErrorBody>() }.getOrNull()
        // An unparsable error body leaves errBody null, so neither typed exception is thrown and
        // the generic message path below is taken.
        if (errBody?.code == "captcha_required") throw CaptchaRequiredException()
        if (errBody?.code == "terms_required") {
            // A missing email or display name becomes an empty string in the exception.
            throw SocialTermsRequiredException(
                email = errBody.email ?: "",
                displayName = errBody.display_name ?: "",
            )
        }
        // A blank or absent server message falls back to the localized social-login failure text.
        val msg = errBody?.error?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.login_social_failed)
        throw ApiException(response.status.value, msg)
    }

    /**
     * Google sign-in through [loginSocial].
     */
    suspend fun loginGoogle(
        idToken: String,
        nonce: String,
        displayName: String,
        termsAccepted: Boolean,
        termsVersion: String,
        marketingOptIn: Boolean,
        productImprovementOptIn: Boolean,
        analyticsOptIn: Boolean = false,
        language: String,
        password: String? = "",
        captchaToken: String? = "",
        installId: String?,
        androidId: String?,
        integrityToken: String = "",
    ): Boolean = loginSocial(
        provider = "google",
        idToken = idToken,
        nonce = nonce,
        displayName = displayName,
        termsAccepted = termsAccepted,
        termsVersion = termsVersion,
        marketingOptIn = marketingOptIn,
        productImprovementOptIn = productImprovementOptIn,
        analyticsOptIn = analyticsOptIn,
        language = language,
        password = password,
        captchaToken = captchaToken,
        installId = installId,
        androidId = androidId,
        integrityToken = integrityToken,
    )


    /**
     * Create an account.
     */
    suspend fun register(
        email: String,
        password: String,
        displayName: String,
        termsAccepted: Boolean,
        termsVersion: String?,
        marketingOptIn: Boolean,
        productImprovementOptIn: Boolean,
        analyticsOptIn: Boolean,
        language: String,
        installId: String,
        androidId: String,
        integrityToken: String,
        captchaToken: String,
        acquisition: AcquisitionTriple?,
    ): RegisterResult {
        val response =
            httpClient.post("${apiRoot()}v1/auth/register") {
                // Same language rule as social login: ` DE ` becomes `de`, and a blank value
                // becomes `en`.
                val lang = language.trim().lowercase().ifBlank { "en" }
                // Arguments are positional, so their order must match RegisterRequest's
                // constructor.
                val body =
                    RegisterRequest(
                        email.trim(),
                        password,
                        displayName.trim(),
                        lang,
                        termsAccepted,
                        termsVersion.orEmpty(),
                        marketingOptIn,
                        productImprovementOptIn,
                        analyticsOptIn,
                        installId,
                        androidId,
                        integrityToken,
                        captchaToken,
                    )
                val baseJson = json.encodeToString(RegisterRequest.serializer(), body)
                // Acquisition fields are merged into the serialized request JSON.
                val merged = AcquisitionJson.merge(baseJson, acquisition)
                setBody(TextContent(merged, ContentType.Application.Json))
            }
        if (response.status.value in 200..299) {
            val res = response.body<RegisterResponse>()
            // A pending verification stores the wait ticket for fetchVerifyStatus and returns
            // without touching tokens; a null or blank ticket removes any stored one instead.
            if (res.needs_verification) {
                saveVerifyWaitTicket(res.verify_wait_ticket)
                return RegisterResult(
                    needsVerification = true,
                    email = res.email ?: email.trim(),
                    verifyWaitTicket = res.verify_wait_ticket,
                    verifyEmailSent = res.verify_email_sent,
                    signupReview = res.signup_review,
                )
            }
            // Tokens are stored only when access, refresh and user are all present; otherwise the
            // account is created but no session is kept.
            if (res.access_token != null && res.refresh_token != null && res.user != null) {
                persistSession(
                    TokenResponse(
                        user = res.user,
                        access_token = res.access_token,
                        refresh_token = res.refresh_token,
                    ),
                )
            }
            // Reached only when no verification is needed, so a leftover ticket from an earlier
            // signup is dropped, and needsVerification in this result is false.
            clearVerifyWaitTicket()
            return RegisterResult(
                needsVerification = res.needs_verification,
                email = res.email ?: email.trim(),
                verifyWaitTicket = res.verify_wait_ticket,
                verifyEmailSent = res.verify_email_sent,
                signupReview = res.signup_review,
            )
        }
        // Captcha handling mirrors social login; there is no terms_required branch here.
        val err = runCatching { response.body<ErrorBody>() }.getOrNull()
        if (err?.code == "captcha_required") {
            throw CaptchaRequiredException()
        }
        // Falls back to the localized register-failed text with the status code when no server
        // message can be read.
        val apiMsg =
            err?.error
                ?: try {
                    response.body<ErrorBody>().error
                } catch (e: Exception) {
                    context.getString(
                        R.string.auth_err_register_failed,
                        response.status.value,
                    )
                }
        throw ApiException(response.status.value, apiMsg)
    }


    /** `GET /v1/legal`. */
    suspend fun fetchLegal(): LegalDto {
        // Any non-success status gets the same localized message, whatever the body says.
        val response = httpClient.get("${apiRoot()}v1/legal") { }
        if (!response.status.isSuccess()) {
            throw ApiException(
                statusCode = response.status.value,
                message = context.getString(R.string.auth_err_could_not_load_legal),
            )
        }
        // The body is deserialized into LegalDto through the inferred return type.
        return response.body()
    }

    /**
     * `POST /v1/auth/verify-email` — redeems the token from the verification email.
     * @return the verified email on success, `null` if the response carries no non-blank email.
     */
    suspend fun verifyEmail(token: String): String? {
        // The token is trimmed before it is sent, so surrounding whitespace never reaches the
        // server.
        val response = httpClient.post("${apiRoot()}v1/auth/verify-email") {
            setBody(
                TextContent(
                    text = json.encodeToString(
                        VerifyEmailRequest.serializer(),
                        VerifyEmailRequest(token = token.trim()),
                    ),
                    contentType = ContentType.Application.Json,
                ),
            )
        }
        if (response.status.isSuccess()) {
            val body = response.body<VerifyEmailResponse>()
            // Verification succeeded, so the stored wait ticket is no longer needed for polling.
            clearVerifyWaitTicket()
            // A missing user or a whitespace-only email both give null, so null here does not mean
            // failure; failures throw instead.
            return body.user?.email?.trim()?.takeIf { it.isNotEmpty() }
        }
        val backendError = try {
            response.body<VerifyEmailErrorBody>().error
        } catch (_: Exception) {
            null
        }
        // Two known codes map to localized texts. Any other non-blank code is shown raw, and a
        // missing or unparsable one gives the generic text with the status.
        val message = when (backendError) {
            "invalid_token" -> context.getString(R.string.auth_err_verify_invalid)
            "token_expired" -> context.getString(R.string.auth_err_verify_expired)
            else -> backendError?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.auth_err_verify_failed, response.status.value)
        }
        throw ApiException(statusCode = response.status.value, message = message)
    }


    /**
     * Asks the server to resend the verification mail. On 2xx it returns the ticket, sent flag and
     * mail hint; on any other status it throws ApiException with the server's message or a
     * localized fallback.
     */
    suspend fun resendVerify(email: String): ResendVerifyResult {
        val response = httpClient.post("${apiRoot()}v1/auth/resend-verify") {
            setBody(
                TextContent(
                    json.encodeToString(ResendVerifyRequest(email = email.trim())),
                    ContentType.Application.Json,
                )
            )
        }
        val status = response.status.value
        return if (status in 200..299) {
            // Parsing is lenient here, unlike login: an unexpected 2xx body still succeeds, with
            // all result fields null.
            val body = runCatching { response.body<ResendVerifyResponse>() }.getOrNull()
            val ticket = body?.verify_wait_ticket
            // Only remember a ticket the server actually returned
            if (!ticket.isNullOrBlank()) {
                saveVerifyWaitTicket(ticket)
            }
            // Arguments follow ResendVerifyResult's constructor order: ticket, sent flag, mail
            // hint.
            ResendVerifyResult(
                ticket,
                body?.verify_email_sent,
                body?.mail_hint,
            )
        } else {
            val msg = try {
                (response.body<ErrorBody>().error)
            } catch (_: Exception) {
                context.getString(R.string.auth_err_could_not_resend, status)
            }
            throw ApiException(status, msg)
        }
    }

    /**
     * Polls verification without logging in, using the stored verify-wait ticket.
     * Any failure or non-2xx response yields the default snapshot.
     */
    suspend fun fetchVerifyStatus(): VerifyStatusSnapshot {
        // With no stored ticket there is nothing to poll, so no request is made.
        val ticket = readVerifyWaitTicket()
            ?: return VerifyStatusSnapshot()
        // Network and parsing errors end as the default snapshot instead of propagating to the
        // poller.
        return try {
            val response = httpClient.get("${apiRoot()}v1/auth/verify-status") {
                // The ticket travels as the `ticket` query parameter.
                parameter("ticket", ticket)
            }
            if (!response.status.isSuccess()) {
                return VerifyStatusSnapshot()
            }
            val parsed = response.body<VerifyStatusResponse>()
            VerifyStatusSnapshot(
                verified = parsed.verified,
                mailStatus = parsed.mail_status,
                mailHint = parsed.mail_hint,
                signupReview = parsed.signup_review,
            )
        } catch (_: Throwable) {
            VerifyStatusSnapshot()
        }
    }

    fun saveVerifyWaitTicket(ticket: String?) {
        // Trims first, so a null, empty or whitespace-only ticket removes the entry instead of
        // storing a blank.
        val clean = ticket?.trim().orEmpty()
        securePrefs().edit {
            if (clean.isEmpty()) remove(KEY_VERIFY_WAIT_TICKET) else putString(KEY_VERIFY_WAIT_TICKET, clean)
        }
    }

    /**
     * Blank values read back as null, matching the rule in saveVerifyWaitTicket.
     */
    fun readVerifyWaitTicket(): String? = securePrefs().getString(KEY_VERIFY_WAIT_TICKET, null)
        ?.takeIf { it.isNotBlank() }

    fun clearVerifyWaitTicket() {
        // Uses the same key as saveVerifyWaitTicket; called after a successful verification and
        // after a signup that needs none.
        securePrefs().edit { remove(KEY_VERIFY_WAIT_TICKET) }
    }

    /** Requests a password reset mail; throws [ApiException] on a non-2xx response. */
    @Throws(ApiException::class)
    suspend fun forgotPassword(email: String) {
        // The email is trimmed, and the server's reply on success is ignored.
        val response = httpClient.post("${apiRoot()}v1/auth/forgot-password") {
            setBody(
                TextContent(
                    json.encodeToString(ForgotPasswordRequest(email.trim())),
                    ContentType.Application.Json,
                )
            )
        }
        if (response.status.isSuccess()) return
        val message = try {
            response.body<ErrorBody>().error
        } catch (_: Exception) {
            context.getString(
                R.string.auth_err_could_not_send_reset,
                response.status.value,
            )
        }
        throw ApiException(response.status.value, message)
    }


    /**
     * Sets a new password using a reset token; it returns normally on 2xx. The token is trimmed,
     * but the new password is sent unchanged.
     */
    suspend fun resetPassword(token: String, newPassword: String) {
        val response = httpClient.post("${apiRoot()}v1/auth/reset-password") {
            setBody(
                TextContent(
                    json.encodeToString(ResetPasswordRequest(token = token.trim(), new_password = newPassword)),
                    ContentType.Application.Json,
                ),
            )
        }
        val code = response.status.value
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
        // Runs under tokenMutex, so it cannot interleave with refresh, logout, migration or token
        // replacement.
        tokenMutex.withLock {
            // The previous user id must be read before it is overwritten, so the cache cleaner can
            // compare it with the new one.
            val prevUserId = context.authDataStore.data.first()[KEY_USER_ID]
            // Called before the new id and tokens are written.
            localAccountCacheCleaner.onAuthenticated(
                body.user.id,
                prevUserId,
            )
            context.authDataStore.edit { prefs ->
                prefs[KEY_USER_ID] = body.user.id
            }
            // With commit = false the core-ktx edit uses apply, so both tokens are visible in
            // memory at once and reach disk asynchronously.
            writeTokensLocked(body.access_token, body.refresh_token)
            _signedInCached.value = true
        }
        // Loading the account after sign-in is best effort.
        runCatching { loadLaunchAccount() }
    }

    /** Makes sure the signed-in account has been loaded for this launch. Idempotent. */
    suspend fun loadLaunchAccount() = launchAccountMutex.withLock { ensureLaunchAccountLocked() }

    /** Loads the launch account if needed and returns its effective voice, then clears it, so
     * only the first call sees it. Returns null when no voice is available. */
    suspend fun consumeSessionVoice(): Map<String, String>? = launchAccountMutex.withLock {
        // For example, when two callers run in turn, the first gets the voice map and the second
        // gets null, because launchVoice was cleared and launchAccountLoaded stops a refetch.
        ensureLaunchAccountLocked()
        launchVoice.also { launchVoice = null }
    }

    /** Fetches /v1/me once per launch, stores the signup review state and populates
     * [launchVoice] from the response's effective map. Caller MUST hold [launchAccountMutex]. */
    private suspend fun ensureLaunchAccountLocked() {
        // Once set, nothing reloads until logout or a rejected refresh clears the flag.
        if (launchAccountLoaded) return
        // Captured before any suspension, so a reset that bumps launchEpoch during the network
        // call can be detected.
        val epoch = launchEpoch
        val access = readAccessToken()
        // With no access token the account is marked as loaded, so later calls skip the request,
        // unless the epoch moved meanwhile.
        if (access.isBlank()) {
            if (epoch == launchEpoch) launchAccountLoaded = true
            return
        }
        // Requests /v1/me with include=voice and the bearer token. A thrown network error leaves
        // launchAccountLoaded false, so a later call retries.
        val response = httpClient.get {
            url("${apiRoot()}v1/me")
            header(HttpHeaders.Authorization, "Bearer $access")
            parameter("include", "voice")
        }
        if (epoch != launchEpoch) return // a newer session was applied mid-fetch; discard this result
        // Set before the status check, so a non-2xx answer or an unparsable body is not retried
        // this launch.
        launchAccountLoaded = true
        if (response.status.value !in 200..299) return
        val dto: MeSignupDto = runCatching { response.body<MeSignupDto>() }.getOrNull() ?: return
        // A blank review state is stored as "none".
        val review = dto.signup_review.trim().ifBlank { "none" }
        context.authDataStore.edit { it[KEY_SIGNUP_REVIEW] = review }
        // An absent or empty effective map leaves launchVoice null.
        launchVoice = dto.voice?.effective?.takeIf { it.isNotEmpty() }
    }


    /**
     * refreshSignupReview() - GET /v1/me and persist the account signup review.
     * Returns the latest signup_review value, or "none" if re-fetch failed.
     */
    suspend fun refreshSignupReview(): String {
        // Unlike the launch load, this always fetches and does not ask for the voice include.
        val token = readAccessToken()
        if (token.isBlank()) return "none"
        val response = httpClient.get("${apiRoot()}v1/me") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        // A non-2xx returns `none` without writing, so the stored review keeps its previous value.
        if (response.status.value !in 200..299) return "none"
        val me = runCatching { response.body<MeSignupDto>() }.getOrNull()
        // A 2xx whose body won't parse counts as blank, so `none` is both stored and returned.
        val review = me?.signup_review?.trim().orEmpty().ifBlank { "none" }
        context.authDataStore.edit { prefs -> prefs[KEY_SIGNUP_REVIEW] = review }
        return review
    }

    /**
     * Resets launch state first, so the next load refetches for whoever signs in next. Then, under
     * tokenMutex, it migrates legacy tokens so the refresh token can be found, bumps the
     * generation, tries the server logout and wipes local storage.
     */
    suspend fun logout() {
        launchAccountMutex.withLock {
            launchEpoch++
            launchAccountLoaded = false
            launchVoice = null
        }
        tokenMutex.withLock {
            migrateTokensFromDataStoreIfNeededLocked()
            // refreshAccessToken compares this counter with the value it read when it started.
            sessionGeneration += 1L
            val refresh = readRefreshToken()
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
            // Clears every DataStore key, not only the session ones, including the user id that
            // init uses to restore pending media.
            context.authDataStore.edit { prefs ->
                prefs.clear()
            }
            // Also removes the reauth password entry.
            clearTokensLocked()
            _signedInCached.value = false
        }
    }

    suspend fun bearerAccessToken(): String {
        // Migrates legacy tokens first, so a session stored under the old DataStore keys still
        // yields a token. A blank token throws with a sign-in prompt and a null status.
        migrateTokensFromDataStoreIfNeeded()
        val t = readAccessToken()
        if (t.isBlank()) {
            throw ApiException(null, message = context.getString(R.string.auth_err_sign_in_continue))
        }
        return t
    }

    /**
     * Null when no session has been stored, or after logout or a rejected refresh removed the id.
     */
    suspend fun currentUserId(): Long? =
        context.authDataStore.data.first()[KEY_USER_ID]

    suspend fun updateDisplayName(name: String?) {
        // A null name removes the key, so accountDisplayName then emits null.
        context.authDataStore.edit { prefs ->
            if (name == null) {
                prefs.remove(KEY_DISPLAY_NAME)
            } else {
                prefs[KEY_DISPLAY_NAME] = name
            }
        }
    }


    /**
     * Exchanges the stored refresh token at `POST /v1/auth/refresh` and persists the new pair.
     * A 401/403 answer clears the stored session.
     */
    suspend fun refreshAccessToken(): String {
        // The whole exchange runs under tokenMutex, so concurrent callers refresh one after
        // another, each using the refresh token the previous one stored.
        tokenMutex.withLock {
            migrateTokensFromDataStoreIfNeededLocked()
            // With no stored refresh token the session cannot be renewed; this throws the
            // session-expired message with a null status.
            val canonicalRefresh =
                readRefreshToken().takeIf { it.isNotBlank() }
                    ?: throw ApiException(
                        null,
                        context.getString(R.string.auth_err_session_expired),
                    )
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
                // Only 401 and 403 end the session. Other failures, such as a 500, keep the tokens
                // so a later refresh can retry.
                if (status == 401 || status == 403) {
                    // Removes only the account entries, unlike logout's full clear, and then drops
                    // the tokens.
                    context.authDataStore.edit { it.clearSessionPreferences() }
                    clearTokensLocked()
                    _signedInCached.value = false
                    // Launched rather than awaited, so tokenMutex is not held while this waits for
                    // launchAccountMutex; the reset may finish after this method has thrown.
                    scope.launch {
                        launchAccountMutex.withLock {
                            launchEpoch++
                            launchAccountLoaded = false
                            launchVoice = null
                        }
                    }
                    throw ApiException(status, context.getString(R.string.auth_err_session_expired))
                }
                throw ApiException(status, context.getString(R.string.auth_err_refresh_failed, status))
            }
            val body = response.body<RefreshResponse>()
            // A sign-out during the request invalidates this refresh.
            if (generationAtStart != sessionGeneration) {
                throw ApiException(null, context.getString(R.string.auth_err_session_expired))
            }
            // Stores the rotated pair, and the new access token is what callers receive.
            writeTokensLocked(body.access_token, body.refresh_token)
            _signedInCached.value = true
            return body.access_token
        }
    }

    /**
     * Opens the encrypted preferences named by SECURE_PREFS_NAME with an AES256-GCM master key;
     * preference keys are encrypted with AES256-SIV and values with AES256-GCM.
     */
    private fun securePrefs(): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    private suspend fun migrateTokensFromDataStoreIfNeeded() {
        tokenMutex.withLock {
            migrateTokensFromDataStoreIfNeededLocked()
        }
    }

    // Moves tokens from the legacy data store into the secure preferences, then drops them from the data store.
    private suspend fun migrateTokensFromDataStoreIfNeededLocked() {
        // Reads the legacy tokens from a DataStore snapshot. For example, when only a refresh
        // token is present, only that one is copied.
        val prefs = context.authDataStore.data.first()
        val access = prefs[KEY_ACCESS]
        val refresh = prefs[KEY_REFRESH]
        // Once an earlier migration has removed both keys there is nothing to move, which keeps
        // this cheap on every call.
        if (access.isNullOrBlank() && refresh.isNullOrBlank()) return
        securePrefs().edit(commit = false) {
            if (!access.isNullOrBlank()) putString("access_token", access)
            if (!refresh.isNullOrBlank()) putString("refresh_token", refresh)
        }
        // The secure write is applied first, so the tokens are already in the secure preferences'
        // memory before the legacy copies are removed.
        context.authDataStore.edit { p ->
            p.remove(KEY_ACCESS)
            p.remove(KEY_REFRESH)
        }
    }

    /**
     * An absent token reads as an empty string, so callers test isBlank rather than null.
     */
    private fun readAccessToken(): String = securePrefs().getString("access_token", null).orEmpty()

    private fun readRefreshToken(): String = securePrefs().getString("refresh_token", null).orEmpty()

    private fun writeTokensLocked(access: String, refresh: String) {
        securePrefs().edit(commit = false) {
            putString("access_token", access)
            putString("refresh_token", refresh)
        }
    }

    /**
     * Swaps in a token pair under tokenMutex and bumps sessionGeneration; it changes neither
     * signedInCached nor the stored user id.
     */
    suspend fun replaceSessionTokens(access: String, refresh: String) {
        tokenMutex.withLock {
            writeTokensLocked(access, refresh)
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

    /**
     * Removes only the reauth password; the tokens stay.
     */
    fun clearReauthPassword() {
        securePrefs().edit(commit = false) { remove("reauth_password") }
    }

    /** Removes the signed-in account's entries (user id, email, display name, signup review). */
    private fun MutablePreferences.clearSessionPreferences() {
        remove(KEY_USER_ID)
        remove(KEY_EMAIL)
        remove(KEY_DISPLAY_NAME)
        remove(KEY_SIGNUP_REVIEW)
    }

    /**
     * Holds the secure preference names and the DataStore keys. The DataStore access and refresh
     * keys are read only by the migration, which then removes them.
     */
    companion object {
        private const val SECURE_PREFS_NAME = "server_auth_secure"
        private const val SECURE_KEY_ACCESS = "access_token"
        private const val SECURE_KEY_REFRESH = "refresh_token"
        private const val SECURE_KEY_VERIFY_WAIT = "verify_wait_ticket"
        private const val SECURE_KEY_REAUTH_PASSWORD = "reauth_password"

        internal val KEY_EMAIL = stringPreferencesKey("email")
        internal val KEY_SIGNUP_REVIEW = stringPreferencesKey("signup_review")
        internal val KEY_DISPLAY_NAME = stringPreferencesKey("display_name")
        internal val KEY_USER_ID: Preferences.Key<Long> = longPreferencesKey("user_id")
        internal val KEY_ACCESS = stringPreferencesKey("access_token")
        internal val KEY_REFRESH = stringPreferencesKey("refresh_token")

        private const val KEY_VERIFY_WAIT_TICKET = "verify_wait_ticket"
        private const val DEFAULT_API_ROOT = "https://api.tour-backend.example/"
    }
}

@Serializable
data class Credential(val email: String, val password: String)

/**
 * The shape of a token-bearing auth response. Defaults let absent optional fields decode as null,
 * and signup_review here is a structured object rather than a string.
 */
@Serializable
internal data class AuthResponse(
    val access_token: String,
    val refresh_token: String,
    val user: AuthUserDto,
    val mail_status: String? = null,
    val mail_hint: String? = null,
    /** Wait ticket; [AuthRepository.fetchVerifyStatus] polls with the stored ticket. */
    val verify_wait_ticket: String? = null,
    val pending_review: Boolean? = null,
    val signup_review: SignupReviewUi? = null,
)

/**
 * A structured review state with a required status. A missing reason code, reason or coupon code
 * decodes as null, and coupon_suggested decodes as false.
 */
@Serializable
data class SignupReviewUi(
    val status: String,
    val reason_code: String? = null,
    val reason: String? = null,
    val coupon_suggested: Boolean = false,
    val coupon_code: String? = null,
)

/**
 * Body for both the refresh and logout requests, carrying the stored refresh token.
 */
@Serializable
data class RefreshRequest(val refresh_token: String)

/**
 * Body for forgotPassword, built with the trimmed email.
 */
@Serializable
data class ForgotPasswordRequest(val email: String)
