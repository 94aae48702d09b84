/*
 * Lists the three kinds of entry a plan can hold.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class PlanEntryType {
    STOP,
    POINT_OF_INTEREST,
    LODGING,
}
