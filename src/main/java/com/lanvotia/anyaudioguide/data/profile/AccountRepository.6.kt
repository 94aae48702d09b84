package com.lanvotia.anyaudioguide.data.profile

import io.github.jan.supabase.SupabaseClient
import io.ktor.client.HttpClient
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.serialization.Serializable

@Singleton
class AccountRepository @Inject constructor(
    @Named(BaseUrlModule.API) private val apiBaseUrl: String,
    private val http: HttpClient,
    private val supabase: SupabaseClient,
    private val authExchange: PartnerAuthExchange,
    private val passport: PassportClient,
) {

    companion object

    /**
     * Snake_case property names become the JSON keys as written.
     */
    @Serializable
    private data class ChangePasswordRequest(val reauth_token: String, val new_password: String)

    /**
     * Fields missing from the response take their defaults, so a body without ok reads as success
     * and absent tokens stay null.
     */
    @Serializable
    private data class ChangePasswordResult(
        val ok: Boolean = true,
        val access_token: String? = null,
        val refresh_token: String? = null,
    )

    @Serializable
    private data class ConfirmEmailRequest(val token: String)

}
