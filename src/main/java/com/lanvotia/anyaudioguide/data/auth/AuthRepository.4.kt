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
import kotlinx.serialization.json.Json

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
) {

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
        acquisition: AcquisitionTriple,
    ): RegisterResult {
        val response =
            httpClient.post("${apiRoot()}v1/auth/register") {
                // Language is normalized, e.g. " EN " becomes "en". Blank input falls back to
                // "en".
                val lang = language.trim().lowercase().ifBlank { "en" }
                val body =
                    RegisterRequest(
                        email.trim(),
                        password,
                        displayName.trim(),
                        lang,
                        termsAccepted,
                        termsVersion,
                        marketingOptIn,
                        productImprovementOptIn,
                        analyticsOptIn,
                        installId,
                        androidId,
                        integrityToken,
                        captchaToken,
                    )
                // The request is serialized to a string first because acquisition fields are not
                // part of RegisterRequest.
                val baseJson = json.encodeToString(RegisterRequest.serializer(), body)
                // Acquisition fields are merged into the serialized request JSON.
                val merged = AcquisitionJson.merge(baseJson, acquisition)
                // The merged string is sent as text with an explicit JSON content type, so it is
                // not serialized again.
                setBody(TextContent(merged, ContentType.Application.Json))
            }
        if (response.status.value in 200..299) {
            val res = response.body<RegisterResponse>()
            // An account awaiting verification gets no session. Only the wait ticket is stored,
            // and the method returns early.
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
            // A session is stored only when the user and both tokens are present. Otherwise the
            // result is returned without one.
            if (res.access_token != null && res.refresh_token != null && res.user != null) {
                persistSession(
                    TokenResponse(
                        user = res.user,
                        access_token = res.access_token,
                        refresh_token = res.refresh_token,
                    ),
                )
            }
            // Any earlier wait ticket is dropped once registration finishes without verification.
            clearVerifyWaitTicket()
            return RegisterResult(
                needsVerification = res.needs_verification,
                email = res.email ?: email.trim(),
                verifyWaitTicket = res.verify_wait_ticket,
                verifyEmailSent = res.verify_email_sent,
                signupReview = res.signup_review,
            )
        }
        // A body that is not an ErrorBody gives null here instead of throwing, so the captcha
        // check and message fallback still run.
        val err = runCatching { response.body<ErrorBody>() }.getOrNull()
        // A captcha demand gets its own exception, raised before the generic ApiException, so
        // callers can prompt for a captcha.
        if (err?.code == "captcha_required") {
            throw CaptchaRequiredException()
        }
        val apiMsg =
            err?.error
                ?: try {
                    response.body<ErrorBody>().error
                } catch (e: Exception) {
                    // If no server message can be read, a localized message carrying the HTTP
                    // status code is used.
                    context.getString(
                        R.string.auth_err_register_failed,
                        response.status.value,
                    )
                }
        throw ApiException(response.status.value, apiMsg)
    }

    companion object
}
