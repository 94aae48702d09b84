/*
 * Reapplies the local trip snapshot by delegating straight to applyLocalTripSnapshot.
 */
package com.lanvotia.anyaudioguide.viewmodel

internal suspend fun GuideViewModel.reapplyLocalTripSnapshot() {
    applyLocalTripSnapshot()
}
