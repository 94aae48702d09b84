/*
 * Defines three speech-margin presets and clamp ranges for raw ambient and floor margins. Higher
 * sensitivity means smaller margins, and any pair that matches no preset falls back to Default in
 * micVadSensitivity.
 */
package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.audio.MicVadSensitivity

/**
 * Discrete mic VAD presets expressed as speech margins above the ambient and floor levels.
 * [fromMargins] returns the preset matching both margins exactly, or null.
 */
enum class MicVadSensitivity {
    Low,
    Default,
    High,
    ;

    val speechAboveAmbient: Int
        get() = when (this) {
            Low -> 900
            Default -> 600
            High -> 300
        }

    val speechAboveFloor: Int
        get() = when (this) {
            Low -> 1200
            Default -> 900
            High -> 600
        }

    companion object {
        fun fromMargins(
            speechAboveAmbient: Int,
            speechAboveFloor: Int,
        ): MicVadSensitivity? =
            entries.firstOrNull {
                it.speechAboveAmbient == speechAboveAmbient &&
                    it.speechAboveFloor == speechAboveFloor
            }

        /**
         * Every preset's margins lie inside these ranges, so normalizing a preset value leaves it
         * unchanged; normalizeAmbient(100) gives 200 and normalizeFloor(2000) gives 1800.
         */
        const val AMBIENT_MIN = 200
        const val AMBIENT_MAX = 1500
        const val FLOOR_MIN = 300
        const val FLOOR_MAX = 1800

        fun normalizeAmbient(v: Int) = v.coerceIn(AMBIENT_MIN, AMBIENT_MAX)

        fun normalizeFloor(v: Int) = v.coerceIn(FLOOR_MIN, FLOOR_MAX)
    }
}

/**
 * (600, 900) gives Default by exact match, while (600, 1200) matches nothing and also gives
 * Default.
 */
internal fun micVadSensitivity(ambient: Int, floor: Int): MicVadSensitivity =
    MicVadSensitivity.fromMargins(ambient, floor) ?: MicVadSensitivity.Default
