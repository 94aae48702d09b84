/*
 * Sorts trip addresses alphabetically, ignoring case, and sorts null or blank addresses as the
 * given placeholder text.
 */
package com.lanvotia.anyaudioguide.ui.map

import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import java.util.Comparator

private class TourMapAddressComparator(
    private val unnamed: String,
) : Comparator<TripAddressEntity> {
    /**
     * Blank or null addresses are replaced before lowercasing, so they sort wherever the
     * placeholder would.
     */
    override fun compare(a: TripAddressEntity, b: TripAddressEntity) =
        compareValues(
            (a.address?.takeIf { it.isNotBlank() } ?: unnamed).lowercase(),
            (b.address?.takeIf { it.isNotBlank() } ?: unnamed).lowercase(),
        )
}
