/*
 * Joining presence marks the active trip shared, tagged "presence_join".
 */
package com.lanvotia.anyaudioguide.viewmodel

internal suspend fun GuideViewModel.joinPresence() {
    markActiveTripSharedIfNeeded("presence_join")
}
