/*
 * Response body decoded by kotlinx.serialization, with snake_case JSON keys mapped to properties
 * through SerialName.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnsureGraphicResponse(
    @SerialName("graphic_id") val graphicId: Long,
    @SerialName("public_id") val publicId: String = "",
    @SerialName("graphic_url") val graphicUrl: String = "",
    val status: String = "",
    val name: String = "",
    @SerialName("short_description") val shortDescription: String = "",
    val replaced: Boolean = false,
)
