/*
 * Holds Long values to remove alongside the linked local copies to keep.
 */
package com.lanvotia.anyaudioguide.domain.model

data class LocalCopyRemoval(
    val remove: List<Long>,
    val keep: List<com.lanvotia.anyaudioguide.domain.model.LinkedLocalCopy>
)
