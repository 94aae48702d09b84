package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

/**
 * Social sign-in request body. Every field has a default, and fields left
 * at their default are omitted when serialized.
 */
@Serializable
data class SocialLoginRequest(
    val id_token: String = "",
    val access_token: String = "",
    val nonce: String = "",
    val display_name: String = "",
    val language: String = "en",
    val terms_accepted: Boolean = false,
    val terms_version: String = "",
    val marketing_opt_in: Boolean = false,
    val product_improvement_opt_in: Boolean = false,
    val analytics_opt_in: Boolean = false,
    val password: String = "",
    val install_id: String = "",
    val android_id: String = "",
    val integrity_token: String = "",
    val captcha_token: String = "",
)
