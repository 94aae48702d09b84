/*
 * Carries one place edit, defaulting to an unnamed, kept STOP with no id.
 */
package com.lanvotia.anyaudioguide.domain.model

data class GuidePlaceChange(
    val id: Long? = null,
    val name: String = "",
    val type: String = "STOP",
    val remove: Boolean = false,
)
