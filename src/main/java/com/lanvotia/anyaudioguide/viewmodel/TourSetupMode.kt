/*
 * Distinguishes creating a tour from editing one; only these two values exist.
 */
package com.lanvotia.anyaudioguide.viewmodel

enum class TourSetupMode {
    Create,
    Edit,
}
