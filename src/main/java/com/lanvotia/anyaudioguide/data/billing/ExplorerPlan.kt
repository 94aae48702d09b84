/*
 * Reduces plan strings to PREMIUM, ELITE or FREE; only PREMIUM and ELITE can host broadcasts.
 */
package com.lanvotia.anyaudioguide.data.billing

object ExplorerPlan {
    fun canHostBroadcast(plan: String?): Boolean = normalize(plan).let { it == "PREMIUM" || it == "ELITE" }

    /**
     * Trims and uppercases first, so " elite " gives ELITE; null or unknown gives FREE.
     */
    fun normalize(plan: String?): String = when (plan?.trim()?.uppercase()) {
        "PREMIUM" -> "PREMIUM"
        "ELITE" -> "ELITE"
        else -> "FREE"
    }
}
