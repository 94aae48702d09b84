package com.lanvotia.anyaudioguide.data.profile

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import javax.inject.Singleton
import kotlinx.serialization.json.Json

// Account pause, resume and delete requests: each posts to the API and clears the
// stored reauth token on success.
@Singleton
class AccountRepository(
    private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
) {

    companion object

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
                        DeleteAccountRequest(reauthToken = reauthToken, confirmation = confirmation),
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

}
