package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.Serializable

/** Server error payload. */
@Serializable
internal data class ErrorBody(
    val error: String = "error",
    val code: String = "",
    val email: String = "",
    val display_name: String = "",
)
