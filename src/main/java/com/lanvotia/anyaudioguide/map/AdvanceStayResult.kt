/*
 * Bundles a list of Long-String update pairs with an optional new current name.
 */
package com.lanvotia.anyaudioguide.map

data class AdvanceStayResult(
    val updates: List<Pair<Long, String>>,
    val newCurrentName: String?,
)
