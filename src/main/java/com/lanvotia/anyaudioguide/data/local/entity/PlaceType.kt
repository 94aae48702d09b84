package com.lanvotia.anyaudioguide.data.local.entity

/** Place type strings stored in [PlaceEntity.type]. */
object PlaceType {
    /**
     * Values are stored as-is, so changing one leaves existing rows unmatched.
     */
    const val STOP = "STOP"
    const val POINT_OF_INTEREST = "POINT_OF_INTEREST"
    const val LODGING = "LODGING"
}
