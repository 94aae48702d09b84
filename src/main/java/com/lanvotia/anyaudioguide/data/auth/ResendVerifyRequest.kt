/*
 * Serializable request body carrying only the email address for resending verification.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ResendVerifyRequest(val email: String)
