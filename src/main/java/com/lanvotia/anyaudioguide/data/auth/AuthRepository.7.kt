package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import androidx.core.content.edit
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.Throws

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
) {
    /** Verification state of the pending signup; all defaults mean "not verified, nothing known". */
    data class VerifyStatusSnapshot(
        val verified: Boolean = false,
        val mail_status: String? = null,
        val mail_hint: String? = null,
        val signup_review: SignupReviewUi? = null,
    )

    /**
     * Polls verification without logging in, using the stored verify-wait ticket.
     * Any failure or non-2xx response yields the default snapshot.
     */
    suspend fun fetchVerifyStatus(): VerifyStatusSnapshot {
        val ticket = readVerifyWaitTicket()
            ?: return VerifyStatusSnapshot()
        return try {
            val response = httpClient.get("${apiRoot()}v1/auth/verify-status") {
                // Ktor URL-encodes the ticket as a query parameter.
                parameter("ticket", ticket)
            }
            if (!response.status.isSuccess()) {
                // This returns from the function, not just the try block, so a 4xx/5xx response is
                // never parsed.
                return VerifyStatusSnapshot()
            }
            val parsed = response.body<VerifyStatusResponse>()
            VerifyStatusSnapshot(
                verified = parsed.verified,
                mail_status = parsed.mail_status,
                mail_hint = parsed.mail_hint,
                signup_review = parsed.signup_review,
            )
        } catch (_: Throwable) {
            VerifyStatusSnapshot()
        }
    }

    fun saveVerifyWaitTicket(ticket: String?) {
        // Null, empty and whitespace-only tickets remove the key instead of storing a blank. Other
        // values are saved trimmed, so " abc " is stored as "abc".
        val clean = ticket?.trim().orEmpty()
        securePrefs().edit {
            if (clean.isEmpty()) remove(KEY_VERIFY_WAIT_TICKET) else putString(KEY_VERIFY_WAIT_TICKET, clean)
        }
    }

    /**
     * A stored blank value counts as absent. [fetchVerifyStatus] then returns the default snapshot
     * without making a request.
     */
    fun readVerifyWaitTicket(): String? = securePrefs().getString(KEY_VERIFY_WAIT_TICKET, null)
        ?.takeIf { it.isNotBlank() }

    fun clearVerifyWaitTicket() {
        securePrefs().edit { remove(KEY_VERIFY_WAIT_TICKET) }
    }

    /** Requests a password reset mail; throws [ApiException] on a non-2xx response. */
    @Throws(ApiException::class)
    suspend fun forgotPassword(email: String) {
        val response = httpClient.post("${apiRoot()}v1/auth/forgot-password") {
            setBody(
                TextContent(
                    json.encodeToString(ForgotPasswordRequest(email.trim())),
                    ContentType.Application.Json,
                )
            )
        }
        if (response.status.isSuccess()) return
        // If the body is not an [ErrorBody] (for example a 500 with an HTML page), the localized
        // fallback message includes the numeric status code.
        val message = try {
            response.body<ErrorBody>().error
        } catch (_: Exception) {
            context.getString(
                R.string.auth_err_could_not_send_reset,
                response.status.value,
            )
        }
        // The status code travels with the exception so callers can tell it apart from the message
        // text.
        throw ApiException(response.status.value, message)
    }

    companion object {
        /**
         * This is the stored preference key. Renaming it would orphan tickets that are already
         * saved.
         */
        private const val KEY_VERIFY_WAIT_TICKET = "verify_wait_ticket"
    }
}

@Serializable
data class Credential(val email: String, val password: String)

/** Error envelope returned by the server. */
@Serializable
private data class ErrorBody(
    val error: String,
    val detail: String? = null,
)

/**
 * Optional fields default to null, so responses that omit them still decode.
 */
@Serializable
data class AuthResponse(
    val access_token: String,
    val refresh_token: String,
    val user: AuthUser,
    val mail_status: String? = null,
    val mail_hint: String? = null,
    /** Wait ticket; [AuthRepository.fetchVerifyStatus] polls with the stored ticket. */
    val verify_wait_ticket: String? = null,
    val pending_review: Boolean? = null,
    val signup_review: SignupReviewUi? = null,
)

@Serializable
data class SignupReviewUi(
    val status: String,
    val reason_code: String? = null,
    val reason: String? = null,
    val coupon_suggested: Boolean = false,
    val coupon_code: String? = null,
)

@Serializable
data class RefreshRequest(val refresh_token: String)

@Serializable
data class ForgotPasswordRequest(val email: String)

/** Response of GET v1/auth/verify-status?ticket=… */
@Serializable
data class VerifyStatusResponse(
    val verified: Boolean,
    val mail_status: String? = null,
    val mail_hint: String? = null,
    val signup_review: SignupReviewUi? = null,
)
