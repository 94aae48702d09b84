package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository

/** Records that the review prompt has been asked. */
suspend fun AppSettingsRepository.markReviewAsked() =
    setCoachFlag(AppSettingsRepository.KEY_REVIEW_ASKED)
