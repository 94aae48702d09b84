/*
 * Manages WebAuthn passkeys for the signed-in account by calling the backend's webauthn endpoints
 * through AuthorizedHttp. It lists credentials, deletes them, enrolls a new one and
 * re-authenticates with one. Enrolling and re-authenticating take the same three steps: fetch
 * options JSON from the server, hand it unchanged to PasskeyCredentialClient, then post the
 * client's JSON result back. Any non-success status becomes an ApiException, and a successful
 * reauth also stores its token in AccountRepository.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.app.Activity
import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.profile.AccountRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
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
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Holds no mutable state of its own, so each public call is an independent request sequence and
 * calls can run in any order.
 */
@Singleton
class PasskeyRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val accountRepository: AccountRepository,
    private val json: Json,
    private val credentialClient: PasskeyCredentialClient,
) {
    /**
     * id has no default, so a credential entry without an id fails decoding, while missing text
     * fields become empty strings.
     */
    @Serializable
    data class CredentialInfo(
        val id: Long,
        val name: String = "",
        val created_at: String = "",
        val last_used_at: String = "",
    )

    /**
     * If the server omits these fields, the result reads as no credentials with passkeys enabled.
     */
    @Serializable
    data class ListResult(
        val credentials: List<CredentialInfo> = emptyList(),
        val enabled: Boolean = true,
    )

    fun isAvailableOnDevice(): Boolean = credentialClient.isAvailableOnDevice()

    /**
     * A non-success status throws before body() runs, so body() only decodes a successful response
     * into ListResult.
     */
    suspend fun listCredentials(): ListResult {
        val response =
            authorizedHttp.get("${auth.apiRoot()}v1/auth/webauthn/credentials")
        if (!response.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_passkeys),
                response.status.value,
                response.bodyAsText(),
            )
        }
        return response.body()
    }

    /**
     * Makes a full network call and throws the same exceptions as listCredentials; true only when
     * at least one credential is returned.
     */
    suspend fun hasPasskeys(): Boolean = listCredentials().credentials.isNotEmpty()

    /**
     * The reauth token travels in the JSON body of the DELETE, as {"reauth_token": token}.
     */
    suspend fun deleteAllCredentials(reauthToken: String) {
        val body = JSONObject().put("reauth_token", reauthToken).toString()
        val response =
            authorizedHttp.delete("${auth.apiRoot()}v1/auth/webauthn/credentials") {
                setBody(
                    TextContent(
                        body,
                        ContentType.Application.Json,
                    ),
                )
            }
        if (!response.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_passkeys),
                response.status.value,
                response.bodyAsText(),
            )
        }
    }

    /**
     * The steps must run in this order, because the register request needs the credential created
     * from the server's options; the reauth token is sent only in that final request.
     */
    suspend fun enroll(
        activity: Activity,
        reauthToken: String,
        displayName: String = "This device",
    ) {
        val optionsResponse =
            authorizedHttp.post("${auth.apiRoot()}v1/auth/webauthn/register/options") {
                setBody(TextContent("{}", ContentType.Application.Json))
            }
        if (!optionsResponse.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_passkey_enroll),
                optionsResponse.status.value,
                optionsResponse.bodyAsText(),
            )
        }

        // The options body is not parsed here; PasskeyCredentialClient receives it as raw JSON
        // text.
        val requestJson = optionsResponse.bodyAsText()
        val credentialJson = credentialClient.create(activity, requestJson)

        val finishResponse =
            authorizedHttp.post("${auth.apiRoot()}v1/auth/webauthn/register") {
                // Wrapping credentialJson in JSONObject nests it as an object rather than a quoted
                // string; if it is not valid JSON, a JSONException is thrown before anything is
                // sent.
                setBody(
                    TextContent(
                        JSONObject()
                            .put("name", displayName)
                            .put("reauth_token", reauthToken)
                            .put("credential", JSONObject(credentialJson))
                            .toString(),
                        ContentType.Application.Json,
                    ),
                )
            }

        if (!finishResponse.status.isSuccess()) {
            // Best-effort cleanup of the local credential state before reporting the failure.
            credentialClient.clearCredentialStateBestEffort()
            // If the body is not parseable as ErrorBody, a status of 400 gives "Passkey enroll
            // failed (400)", followed by the settings hint.
            val msg =
                runCatching { json.decodeFromString<ErrorBody>(finishResponse.bodyAsText()).error }
                    .getOrElse { "Passkey enroll failed (${finishResponse.status.value})" }
            throw ApiException(
                finishResponse.status.value,
                "$msg. If the device still offers this passkey, remove it in system settings and try again.",
            )
        }
    }

    /**
     * The assertion JSON from the credential client is posted exactly as returned, with no
     * wrapping.
     */
    suspend fun reauth(activity: Activity): AccountRepository.ReauthResult {
        val optionsResponse =
            authorizedHttp.post("${auth.apiRoot()}v1/auth/webauthn/reauth/options") {
                setBody(TextContent("{}", ContentType.Application.Json))
            }
        if (!optionsResponse.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_passkey_reauth),
                optionsResponse.status.value,
                optionsResponse.bodyAsText(),
            )
        }

        val assertionJson =
            credentialClient.get(activity, optionsResponse.bodyAsText())
        val reauthResponse =
            authorizedHttp.post("${auth.apiRoot()}v1/auth/webauthn/reauth") {
                setBody(TextContent(assertionJson, ContentType.Application.Json))
            }
        if (!reauthResponse.status.isSuccess()) {
            throw apiError(
                context.getString(R.string.api_step_passkey_reauth),
                reauthResponse.status.value,
                reauthResponse.bodyAsText(),
            )
        }
        val result: AccountRepository.ReauthResult = reauthResponse.body()
        // Caching happens only after the response decodes successfully, so a failed reauth leaves
        // any earlier cached token as it was.
        accountRepository.cacheReauthToken(result.reauth_token, result.expires_in, result.expires_at)
        return result
    }

    // Uses the server's error text when the body parses, otherwise a generic step message.
    private fun apiError(step: String, status: Int, bodyText: String): ApiException {
        // Parsing a body of {} succeeds and yields "error" through ErrorBody's default, not the
        // step message.
        val msg =
            runCatching { json.decodeFromString<ErrorBody>(bodyText).error }
                .getOrElse { context.getString(R.string.api_step_failed, step, status) }
        return ApiException(status, msg)
    }

    /**
     * The default for error keeps a body with no error field decodable.
     */
    @Serializable
    private data class ErrorBody(val error: String = "error")
}
