/*
 * Decoded resend-verification reply; every field has a default, so missing JSON keys yield false
 * or null.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ResendVerifyResponse(
    val ok: Boolean = false,
    val verify_wait_ticket: String? = null,
    val verify_email_sent: Boolean? = null,
    val mail_hint: String? = null,
)
