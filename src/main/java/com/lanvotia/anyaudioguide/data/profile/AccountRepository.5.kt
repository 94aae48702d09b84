package com.lanvotia.anyaudioguide.data.profile

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Singleton
class AccountRepository @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
) {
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
    private suspend fun apiError(step: String, status: Int, body: String): ApiException {
        // If the body is not JSON or has no "error" field, decoding throws and the localized
        // step-and-status text is used instead.
        val message = runCatching {
            json.decodeFromString<ErrorBody>(body).error
        }.getOrElse { context.getString(R.string.api_step_failed, step, status) }
        return ApiException(status, message)
    }
}
