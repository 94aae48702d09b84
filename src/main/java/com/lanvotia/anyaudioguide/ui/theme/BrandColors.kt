package com.lanvotia.anyaudioguide.ui.theme

import androidx.compose.ui.graphics.Color

object BrandColors {
    // Foundation
    val Navy = Color(0xFF0F2A4D)
    val NavyDeep = Color(0xFF0B2140)
    val NavyInk = Color(0xFF0B1622)
    val SystemBar = Color(0xFF081930)
    val NavySoft = Color(0xFF12325B)
    val Cream = Color(0xFFF7F3ED)
    /** A slightly deeper cream step than [Cream]. */
    val CreamWarm = Color(0xFFEFEAE0)
    /** Brighter cream than [CreamWarm]. */
    val Ivory = Color(0xFFFBF8F2)
    /** Same as [CreamWarm]. */
    val CreamAlt = CreamWarm
    val Gold = Color(0xFFD8B26C)
    /** Deeper gold than [Gold]. */
    val GoldDeep = Color(0xFFB08B45)
    val GoldInk = Color(0xFF8A6B2E)
    val GoldHover = Color(0xFFB8914D)
    /**
     * Ink, OnGold and OnCream all alias Navy, so changing Navy changes each of them.
     */
    val Ink = Navy
    /** Success/live indicator. */
    val LiveGreen = Color(0xFF4A8F5F)
    val ErrorSoft = Color(0xFFC0563C)
    val ErrorInk = Color(0xFF9E3F28)

    // Role aliases
    val OnGold = Navy
    val OnNavy = Cream

    // Map chrome
    val RouteCasing = Color(0x330F2A4D)
    /**
     * These repeat the GoldDeep and ErrorSoft literals rather than referencing them, so editing
     * those colors leaves these unchanged.
     */
    val TrafficNormal = Color(0xFFB08B45)
    val TrafficSlow = Color(0xFFE0A33E)
    val TrafficJam = Color(0xFFC0563C)
    val TrafficLight = Color(0xFF4C9A5A)
    val PoiMarker = Color(0xFFC97B3C)

    // Opacity scale on the cream ground: full, strong, faint, hairline.
    val OnCream = Navy
    /**
     * Alphas: 0xAD ≈ 68%, 0x61 ≈ 38%, 0x1F ≈ 12% of Navy.
     */
    val OnCreamMuted = Color(0xAD0F2A4D)
    val OnCreamFaint = Color(0x610F2A4D)
    val Hairline = Color(0x1F0F2A4D)

    // Plain white surface, then the opacity scale on the navy ground.
    val Surface = Color(0xFFFFFFFF)
    /**
     * Alphas: 0xC2 ≈ 76%, 0x47 ≈ 28% of Cream, and 0x59 ≈ 35% of Gold.
     */
    val OnNavyMuted = Color(0xC2F7F3ED)
    val OnNavyFaint = Color(0x47F7F3ED)
    val HairlineGold = Color(0x59D8B26C)
}
