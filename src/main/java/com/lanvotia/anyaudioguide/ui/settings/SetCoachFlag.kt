package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.seenKey

/** Marks the Settings tips as seen. */
internal suspend fun setCoachFlag(coach: AppSettingsRepository) =
    coach.setCoachFlag(TipsPlace.Settings.seenKey())
