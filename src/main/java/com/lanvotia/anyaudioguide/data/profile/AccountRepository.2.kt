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

/**
 * The signed-in account's own self-service operations, sent through the raw [AuthorizedHttp].
 */
@Singleton
class AccountRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
) {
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

    companion object
}
