/*
 * ok holds only when there are no errors. errorFor returns the first matching error, and a null
 * entryLocalId or legIndex argument matches errors with any value there.
 */
package com.lanvotia.anyaudioguide.domain.model

data class TourValidationResult(
    val errors: List<TourFieldError> = emptyList(),
) {
    val ok: Boolean get() = errors.isEmpty()

    fun errorFor(
        field: TourFieldId,
        entryLocalId: String? = null,
        legIndex: Int? = null,
    ): TourFieldError? =
        errors.firstOrNull { error ->
            error.field == field &&
                (entryLocalId == null || error.entryLocalId == entryLocalId) &&
                (legIndex == null || error.legIndex == legIndex)
        }
}
