package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.ui.guide.PresenceLabels

/**
 * Drop chips whose [PresenceLabels.Chip.userId] is in the
 * blocked-ids set. Chips with a null userId are kept.
 */
suspend fun filterBlockedChips(chips: List<PresenceLabels.Chip>, blocked: Set<Long>): List<PresenceLabels.Chip> =
    chips.filter { chip -> chip.userId == null || chip.userId !in blocked }
