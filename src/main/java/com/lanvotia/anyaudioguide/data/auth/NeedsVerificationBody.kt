/*
 * Holds an error response body; every field has a default, so kotlinx decoding succeeds when keys
 * are absent.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class NeedsVerificationBody(
    val error: String = "",
    val needs_verification: Boolean = false,
    val email: String? = null,
    val verify_wait_ticket: String? = null,
    val signup_review: String = "none",
)
