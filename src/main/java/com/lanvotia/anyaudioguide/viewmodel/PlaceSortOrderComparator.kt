package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity

/** Orders stops by their sortOrder, ascending. Uses standard compareValues. */
private class PlaceSortOrderComparator : Comparator<PlaceEntity> {
    /**
     * Equal sortOrder values compare as 0, leaving their order to the sort.
     */
    override fun compare(a: PlaceEntity, b: PlaceEntity): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
