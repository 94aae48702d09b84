package com.lanvotia.anyaudioguide.data.profile

import javax.inject.Singleton
import kotlinx.serialization.Serializable

// Private serializable request and response body types that the repository sends and receives
// for account changes.
@Singleton
class AccountRepository {

    companion object

    @Serializable
    private data class ReauthRequest(val password: String)

    /**
     * Property names become the JSON keys, so renaming reauth_token changes the wire format.
     */
    @Serializable
    private data class ReauthBody(val reauth_token: String)

    /**
     * reauth_token here uses the same snake_case JSON key as ReauthBody.
     */
    @Serializable
    private data class DeleteAccountRequest(val reauth_token: String, val confirmation: String)

    /** A JSON `{error}` body; `error` falls back to "error" when the field is absent. */
    @Serializable
    private data class ErrorBody(val error: String = "error")
}
