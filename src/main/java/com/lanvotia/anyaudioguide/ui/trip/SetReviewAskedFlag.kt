/*
 * Suspends while the settings repository sets the review-asked coach flag.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository

suspend fun setReviewAskedFlag(repository: AppSettingsRepository) {
    repository.setCoachFlag(AppSettingsRepository.KEY_REVIEW_ASKED)
}
