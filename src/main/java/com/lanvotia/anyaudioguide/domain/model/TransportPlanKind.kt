/*
 * Names the two transport plan kinds and parses raw text into one.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class TransportPlanKind {
    SINGLE,
    MULTIPLE,
    ;

    companion object {
        /**
         * Trims and uppercases before matching enum names; null or unknown text yields default.
         */
        fun parseOrDefault(raw: String?, default: TransportPlanKind = SINGLE): TransportPlanKind =
            entries.find { it.name == raw?.trim()?.uppercase() } ?: default
    }
}
