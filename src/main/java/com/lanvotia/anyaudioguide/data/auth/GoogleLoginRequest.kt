/*
 * Bundles a Google ID token and nonce with optional profile, terms and consent fields into a
 * serializable login request.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(
    val id_token: String,
    val nonce: String,
    val display_name: String = "",
    val language: String = "en",
    val terms_accepted: Boolean = false,
    val terms_version: String = "",
    val marketing_opt_in: Boolean = false,
    val product_improvement_opt_in: Boolean = false,
    val analytics_opt_in: Boolean = false,
)
