/*
 * Pairs a field with its message, optionally scoped to one place entry or leg.
 */
package com.lanvotia.anyaudioguide.domain.model

data class TourFieldError(
    val field: TourFieldId,
    val message: TourValidationMsg,
    val entryLocalId: String? = null,
    val legIndex: Int? = null,
)
