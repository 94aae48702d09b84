/*
 * Enumerates the kinds of guide narration and parses their API names into constants.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class GuideType {
    APPROACH,
    ON_SITE,
    FOLLOW_UP,
    OBJECT_FOCUS,
    HISTORIC_PERSON,
    LEGEND,
    TOUR_START,
    TOUR_END,
    ARCHITECTURE,
    EVERYDAY_LIFE,
    POWER_POLITICS,
    ART_SYMBOLISM,
    MYTH_VS_EVIDENCE,
    FAMILY,
    SENSORY,
    COMPARE,
    OBJECT_DEEP_DIVE,
    CONTROVERSY;

    companion object {
        /**
         * Matching ignores case because the input is lowercased first. Any unrecognised value maps
         * to FOLLOW_UP instead of failing. A new constant therefore also needs its own branch
         * here; without one, that constant's API value parses as FOLLOW_UP.
         */
        fun fromApiValue(value: String): GuideType =
            when (value.lowercase()) {
                "approach" -> APPROACH
                "on_site" -> ON_SITE
                "follow_up" -> FOLLOW_UP
                "object_focus" -> OBJECT_FOCUS
                "historic_person" -> HISTORIC_PERSON
                "legend" -> LEGEND
                "tour_start" -> TOUR_START
                "tour_end" -> TOUR_END
                "architecture" -> ARCHITECTURE
                "everyday_life" -> EVERYDAY_LIFE
                "power_politics" -> POWER_POLITICS
                "art_symbolism" -> ART_SYMBOLISM
                "myth_vs_evidence" -> MYTH_VS_EVIDENCE
                "family" -> FAMILY
                "sensory" -> SENSORY
                "compare" -> COMPARE
                "object_deep_dive" -> OBJECT_DEEP_DIVE
                "controversy" -> CONTROVERSY
                else -> FOLLOW_UP
            }
    }
}
