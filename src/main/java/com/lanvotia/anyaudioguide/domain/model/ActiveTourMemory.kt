package com.lanvotia.anyaudioguide.domain.model

/**
 * What the command center remembers: the stored choice plus whether it was ever written and
 * whether it was deliberately cleared. Feeds [ActiveTourSelection.read].
 */
data class ActiveTourMemory(val cleared: Boolean, val known: Boolean, val choice: StoredTourChoice?)
