package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository

/**
 * Sets the walkthrough-seen coach flag; repeated calls set the same key.
 */
private suspend fun markWalkthroughSeen(coach: AppSettingsRepository) {
    coach.setCoachFlag(AppSettingsRepository.KEY_WALKTHROUGH_SEEN)
}
