/*
 * Progress states of a stop; fromName matches case-sensitively and falls back to PLANNED.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class StopStatus {
    PLANNED,
    CURRENT,
    VISITED,
    SKIPPED;

    companion object {
        fun fromName(value: String): StopStatus =
            entries.firstOrNull { it.name == value } ?: PLANNED
    }
}
