package com.lanvotia.anyaudioguide.data.profile

import javax.inject.Singleton
import kotlinx.serialization.Serializable

@Singleton
class AccountRepository {
    companion object

    /**
     * Fields missing from the JSON take these defaults, so an absent "ok" decodes as true.
     */
    @Serializable
    data class ConfirmEmailResult(
        val ok: Boolean = true,
        val access_token: String? = null,
        val refresh_token: String? = null,
        val user: ConfirmEmailUser? = null
    )

    @Serializable
    data class ConfirmEmailUser(
        val id: Long = 0, val email: String = "", val display_name: String = ""
    )

}
