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
    companion object

    suspend fun resendVerify(email: String): ResendVerifyResult {
        val response = httpClient.post("${apiRoot()}v1/auth/resend-verify") {
            // The email is trimmed before it is sent.
            setBody(
                TextContent(
                    json.encodeToString(ResendVerifyRequest(email = email.trim())),
                    ContentType.Application.Json,
                )
            )
        }
        val status = response.status.value
        return if (status in 200..299) {
            // A 2xx with an unreadable or empty body still counts as success, and every result
            // field is then null instead of throwing.
            val body = runCatching { response.body<ResendVerifyResponse>() }.getOrNull()
            val ticket = body?.verify_wait_ticket
            // Only remember a ticket the server actually returned
            if (!ticket.isNullOrBlank()) {
                saveVerifyWaitTicket(ticket)
            }
            ResendVerifyResult(
                ticket,
                body?.verify_email_sent,
                body?.mail_hint,
            )
        } else {
            // Any non-2xx status always throws ApiException. The server's error text is used when
            // it parses; otherwise a localized message carrying the status code is used.
            val msg = try {
                (response.body<ErrorBody>().error)
            } catch (_: Exception) {
                context.getString(R.string.auth_err_could_not_resend, status)
            }
            throw ApiException(status, msg)
        }
    }
}
