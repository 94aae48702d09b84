/*
 * Carries an account registration as a serializable data class, whose snake_case property names
 * become the encoded keys.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

/**
 * Defaults let callers omit consent and device fields; whether defaulted values are actually
 * encoded depends on the Json instance's encodeDefaults setting.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val display_name: String,
    val language: String = "en",
    val terms_accepted: Boolean = false,
    val terms_version: String = "",
    val marketing_opt_in: Boolean = false,
    val product_improvement_opt_in: Boolean = false,
    val analytics_opt_in: Boolean = false,
    val install_id: String = "",
    val android_id: String = "",
    val integrity_token: String = "",
    val captcha_token: String = "",
)
