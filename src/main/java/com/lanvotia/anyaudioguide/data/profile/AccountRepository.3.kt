package com.lanvotia.anyaudioguide.data.profile

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

// AccountRepository handles changing and confirming the account email address
// through the authorized HTTP client.
// Members used here but declared in other parts of the class:
//   private suspend fun apiError(step: String, status: Int, bodyText: String): ApiException
//   private class ChangeEmailRequest
//   class ChangeEmailResult
//   private class ConfirmEmailRequest
//   class ConfirmEmailResult
@Singleton
class AccountRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
) {
    companion object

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
}
