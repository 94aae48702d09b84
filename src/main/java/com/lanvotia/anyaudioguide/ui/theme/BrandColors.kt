package com.lanvotia.anyaudioguide.ui.theme

import androidx.compose.ui.graphics.Color

object BrandColors {
    // Foundation
    val navy = Color(0xFF0F2A4D)
    val navyDeep = Color(0xFF0B2140)
    val navyInk = Color(0xFF0B1622)
    val systemBar = Color(0xFF081930)
    val navySoft = Color(0xFF12325B)
    val cream = Color(0xFFF7F3ED)
    /** A slightly deeper cream step than [cream]. */
    val creamWarm = Color(0xFFEFEAE0)
    /** Brighter cream than [creamWarm]. */
    val ivory = Color(0xFFFBF8F2)
    /** Same as [creamWarm]. */
    val creamAlt = creamWarm
    /** The deeper cream step, [creamWarm]: the bottom bar's ground. */
    val creamDeep = creamWarm
    val gold = Color(0xFFD8B26C)
    /** Deeper gold than [gold]. */
    val goldDeep = Color(0xFFB08B45)
    val goldInk = Color(0xFF8A6B2E)
    val goldHover = Color(0xFFB8914D)
    /**
     * ink, onGold and onCream all alias navy, so changing navy changes each of them.
     */
    val ink = navy
    /** Success/live indicator. */
    val liveGreen = Color(0xFF4A8F5F)
    val errorSoft = Color(0xFFC0563C)
    val errorInk = Color(0xFF9E3F28)

    // Role aliases
    val onGold = navy
    val onNavy = cream
    val textPrimary = navy

    // Map chrome
    val routeCasing = Color(0x330F2A4D)
    /**
     * These repeat the goldDeep and errorSoft literals rather than referencing them, so editing
     * those colors leaves these unchanged.
     */
    val trafficNormal = Color(0xFFB08B45)
    val trafficSlow = Color(0xFFE0A33E)
    val trafficJam = Color(0xFFC0563C)
    val trafficLight = Color(0xFF4C9A5A)
    val poiMarker = Color(0xFFC97B3C)

    // Opacity scale on the cream ground: full, strong, faint, hairline.
    val onCream = navy
    /**
     * Alphas: 0xAD ≈ 68%, 0x61 ≈ 38%, 0x1F ≈ 12% of Navy.
     */
    val onCreamMuted = Color(0xAD0F2A4D)
    val mutedText = onCreamMuted
    val onCreamFaint = Color(0x610F2A4D)
    val hairline = Color(0x1F0F2A4D)

    // Plain white surface, then the opacity scale on the navy ground.
    val surface = Color(0xFFFFFFFF)
    /**
     * Alphas: 0xC2 ≈ 76%, 0x47 ≈ 28% of Cream, and 0x59 ≈ 35% of Gold.
     */
    val onNavyMuted = Color(0xC2F7F3ED)
    val onNavyFaint = Color(0x47F7F3ED)
    val hairlineGold = Color(0x59D8B26C)
}
