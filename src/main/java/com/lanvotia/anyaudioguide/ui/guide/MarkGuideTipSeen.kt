/*
 * Sets the coach flag keyed by TipsPlace.Guide.seenKey() in the settings repository; it suspends,
 * so it must run inside a coroutine.
 */
package com.lanvotia.anyaudioguide.ui.guide

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.seenKey

suspend fun markGuideTipSeen(coach: AppSettingsRepository) {
    coach.setCoachFlag(TipsPlace.Guide.seenKey())
}
