package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class AuthRepository @Inject constructor(
    private val httpClient: HttpClient,
    @ApplicationContext private val context: Context,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** `GET /v1/legal`. */
    suspend fun fetchLegal(): LegalDto {
        val response = httpClient.get("${apiRoot()}v1/legal") { }
        // Throws before decoding, so the body is only read on a 2xx status.
        if (!response.status.isSuccess()) {
            throw ApiException(
                code = response.status.value,
                message = context.getString(R.string.auth_err_could_not_load_legal),
            )
        }
        return response.body()
    }

    /**
     * `POST /v1/auth/verify-email` — redeems the token from the verification email.
     * @return the verified email on success, `null` if the response carries no non-blank email.
     */
    suspend fun verifyEmail(token: String): String? {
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
            // Cleared only after a successful redemption, so a failed or expired token leaves it
            // in place.
            clearVerifyWaitTicket()
            // A missing user, a missing email or one that is blank after trimming all give null,
            // even though verification succeeded.
            return body.user?.email?.trim()?.takeIf { it.isNotEmpty() }
        }
        // An error body that cannot be parsed gives null, which falls through to the generic
        // message carrying the HTTP status.
        val backendError = try {
            response.body<VerifyEmailErrorBody>().error
        } catch (_: Exception) {
            null
        }
        // Only these two codes get localized text. Any other non-blank code is shown to the user
        // as sent.
        val message = when (backendError) {
            "invalid_token" -> context.getString(R.string.auth_err_verify_invalid)
            "token_expired" -> context.getString(R.string.auth_err_verify_expired)
            else -> backendError?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.auth_err_verify_failed, response.status.value)
        }
        throw ApiException(code = response.status.value, message = message)
    }

    companion object {
    }
}
