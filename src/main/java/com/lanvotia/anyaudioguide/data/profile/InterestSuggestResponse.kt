/*
 * Holds suggested interest strings; a missing suggestions field decodes as an empty list.
 */
package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class InterestSuggestResponse(
    val suggestions: List<String> = emptyList(),
)
