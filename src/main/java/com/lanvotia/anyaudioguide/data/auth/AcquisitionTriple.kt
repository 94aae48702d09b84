package com.lanvotia.anyaudioguide.data.auth

/** Acquisition source, medium and campaign. */
data class AcquisitionTriple(
    val source: String = "",
    val medium: String = "",
    val campaign: String = "",
) {
    /**
     * DIRECT is neither empty nor a campaign.
     */
    val isEmpty: Boolean get() = source.isEmpty() && medium.isEmpty() && campaign.isEmpty()

    /** True when any field holds something other than the `(direct)` / `(none)` placeholders. */
    val isCampaign: Boolean
        get() = listOf(source, medium, campaign).any { it.isNotEmpty() && it !in DIRECT_TOKENS }

    companion object {
        /**
         * The match is exact and case-sensitive. clean already lowercases these tokens whatever
         * their input case.
         */
        private val DIRECT_TOKENS = setOf("(direct)", "(none)")

        /** GA-style bucket for "nothing resolved". */
        val DIRECT = AcquisitionTriple(source = "(direct)")
    }
}
