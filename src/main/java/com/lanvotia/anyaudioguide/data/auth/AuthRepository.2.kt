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

    /**
     * Logs in. On 2xx: persists the tokens and returns the [TokenResponse.account_restored] flag.
     * On a `403` that is a needs-verification response: throws [NeedsVerificationException] carrying
     * the email, the verify-wait ticket and the signup-review value from the body. Any other non-2xx
     * surfaces the server's `{"error": ...}` message, or a generic message with the status code.
     */
    suspend fun login(email: String, password: String): Boolean {
        val url = apiRoot() + "v1/auth/login"

        val resp =
            httpClient.post(url) {
                // Only the email is trimmed; the password is sent exactly as given.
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
                // Falls back to the trimmed input email, matching what was sent to the server.
                throw NeedsVerificationException(
                    nv.email ?: email.trim(),
                    nv.verify_wait_ticket,
                    nv.signup_review,
                )
            }
        }
        // A 403 that is not a needs-verification response also lands here and is reported like any
        // other failure.
        if (resp.status.value !in 200..299) {
            val msg = try {
                resp.body<ErrorBody>().error
            } catch (e: Exception) {
                // Used when the body is not a parseable `{"error": ...}` object, such as an empty
                // or non-JSON body; the message includes the status code.
                context.getString(R.string.auth_err_login_failed, status)
            }
            throw ApiException(status, msg)
        }
        // If the success body fails to parse, the exception propagates and no session is stored.
        val body = resp.body<TokenResponse>()
        persistSession(body)
        return body.account_restored
    }

}
