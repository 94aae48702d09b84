package com.lanvotia.anyaudioguide.data.profile

import javax.inject.Singleton
import kotlinx.serialization.Serializable

@Singleton
class AccountRepository {

    companion object

    /**
     * Only reauth_token is required when decoding; missing expiry fields fall back to an empty
     * string and zero.
     */
    @Serializable
    data class ReauthResult(
        val reauth_token: String,
        val expires_at: String = "",
        val expires_in: Int = 0,
    )

    @Serializable
    private data class SocialReauthRequest(
        val id_token: String = "",
        val access_token: String = "",
        val nonce: String = "",
    )

    /**
     * Neither field has a default, so both must be supplied.
     */
    @Serializable
    private data class SupportRequest(
        val subject: String,
        val body: String,
    )

}
