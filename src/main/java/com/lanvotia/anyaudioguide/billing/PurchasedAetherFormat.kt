package com.lanvotia.anyaudioguide.billing

/** Purchased balance shown in the nearest third. */
object PurchasedAetherFormat {
    const val CENTS_PER_AETHER = 666

    /** Wallet shows at most 12 clouds, one per whole aether. */
    const val CLOUD_CAP = 12

    fun nearestThirds(remainingCents: Int): Int {
        val c = remainingCents.coerceAtLeast(0)
        // Integer rounding to the nearest third of an aether. For example, 500 cents gives (1500 +
        // 333) / 666 = 2 thirds, shown as "⅔".
        return ((c * 3) + (CENTS_PER_AETHER / 2)) / CENTS_PER_AETHER
    }

    fun label(remainingCents: Int): String {
        val thirds = nearestThirds(remainingCents)
        val whole = thirds / 3
        val frac = when (thirds % 3) {
            1 -> "\u2153"
            2 -> "\u2154"
            else -> ""
        }
        return when {
            // Without this branch a zero balance would fall through to an empty fraction string.
            thirds == 0 -> "0"
            // Under one aether only the fraction shows, so "⅓" rather than "0⅓".
            whole == 0 -> frac
            frac.isEmpty() -> whole.toString()
            else -> "$whole$frac"
        }
    }

    fun cloudCount(remainingCents: Int): Int =
        (nearestThirds(remainingCents) / 3).coerceAtMost(CLOUD_CAP)

    /** True when neither purchased balance nor monthly allowance is left. */
    fun isEmptyNight(remainingCents: Int, monthlyPercentLeft: Int): Boolean =
        nearestThirds(remainingCents) == 0 && monthlyPercentLeft <= 0
}
