/*
 * Outcomes of deleting a trip address: deleted, not found, or still used by a named place.
 */
package com.lanvotia.anyaudioguide.domain.model

sealed class DeleteTripAddressResult {
    data object Deleted : DeleteTripAddressResult()
    data object Missing : DeleteTripAddressResult()
    data class InUse(val placeName: String) : DeleteTripAddressResult()
}
