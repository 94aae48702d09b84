/*
 * Serializable legal links and terms version; any field missing from input decodes as an empty
 * string.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class LegalDto(
    val terms_url: String = "",
    val privacy_url: String = "",
    val terms_version: String = "",
)
