package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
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
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
) {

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
        // The provider is trimmed and lowercased to form the path segment, so " Google " posts to
        // v1/auth/google. apiRoot() must end with a slash, because nothing is inserted before
        // "v1".
        val response = httpClient.post("${apiRoot()}v1/auth/${provider.trim().lowercase()}") {
            // The request is encoded to a string and merged with the acquisition data first.
            // TextContent then sends that exact string with a JSON content type.
            setBody(
                TextContent(
                    AcquisitionJson.merge(
                        json.encodeToString(
                            SocialLoginRequest(
                                id_token = idToken,
                                access_token = accessToken,
                                nonce = nonce,
                                display_name = displayName.trim(),
                                // Falls back to English when no language was chosen.
                                language = language.trim().lowercase().ifBlank { "en" },
                                terms_accepted = termsAccepted,
                                terms_version = termsVersion,
                                marketing_opt_in = marketingOptIn,
                                product_improvement_opt_in = productImprovementOptIn,
                                analytics_opt_in = analyticsOptIn,
                                password = password,
                                install_id = installId,
                                android_id = androidId,
                                integrity_token = integrityToken,
                                captcha_token = captchaToken,
                            )
                        ),
                        acquisition,
                    ),
                    ContentType.Application.Json,
                )
            )
        }
        // Any 2xx status counts as success. Every other status, including 3xx, goes to the error
        // handling below.
        if (response.status.value in 200..299) {
            val body = response.body<TokenResponse>()
            // The session is stored before account_restored is returned. If decoding or persisting
            // fails, the exception propagates and nothing is returned.
            persistSession(body)
            return body.account_restored
        }
        // The error body carries a machine-readable code; captcha and terms
        // challenges become typed exceptions, anything else an ApiException.
        val errBody = runCatching { response.body<ErrorBody>() }.getOrNull()
        // An error body that fails to decode becomes null here. It then falls through to the
        // generic ApiException instead of a typed challenge.
        if (errBody?.code == "captcha_required") throw CaptchaRequiredException()
        if (errBody?.code == "terms_required") {
            // A missing email or display_name becomes an empty string rather than null.
            throw SocialTermsRequiredException(
                email = errBody.email ?: "",
                displayName = errBody.display_name ?: "",
            )
        }
        // A missing or blank server message falls back to the localized login_social_failed text.
        val msg = errBody?.error?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.login_social_failed)
        // The HTTP status code is kept so callers can tell failures apart.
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

    companion object

}
