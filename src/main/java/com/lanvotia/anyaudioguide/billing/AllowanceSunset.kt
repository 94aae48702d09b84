package com.lanvotia.anyaudioguide.billing

import kotlin.math.roundToInt

/**
 * Maps the remaining allowance to a sunset stage and its sky colour.
 */
object AllowanceSunset {
    /** 0 = full allowance, 7 = empty. Uses the richer of monthly % and purchased balance. */
    fun stage(remainingCents: Int, monthlyPercentLeft: Int): Int {
        // One aether is 666 cents, so a balance of 666 or more counts as a full allowance on its
        // own.
        val aethers = remainingCents.coerceAtLeast(0) / 666f
        val monthly = monthlyPercentLeft.coerceIn(0, 100) / 100f
        val fill = maxOf(aethers, monthly).coerceIn(0f, 1f)
        // For example, 333 cents gives 0.5, and 20% monthly gives 0.2. The larger value, 0.5,
        // yields 7 × 0.5 = 3.5, which rounds to stage 4.
        val raw = (7f * (1f - fill)).roundToInt()
        return raw.coerceIn(0, 7)
    }

    private val sky = longArrayOf(
        0xFF5B98D4u.toLong(), // 0
        0xFF68A5DEu.toLong(), // 1
        0xFF5A85B4u.toLong(), // 2
        0xFF6784A3u.toLong(), // 3
        0xFF6C6376u.toLong(), // 4
        0xFF172A50u.toLong(), // 5 night
        0xFF01081Au.toLong(), // 6
        0xFF01040Du.toLong(), // 7
    )

    fun skyArgb(stage: Int): Long = sky[stage.coerceIn(0, 7)]

    fun nightChrome(stage: Int): Boolean = stage >= 5

    const val LAST_STAGE = 7

    /** First stage that uses night chrome. */
    const val NIGHT_CHROME_FROM = 5
}
