package com.lanvotia.anyaudioguide.audio

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Writes short cue sounds as mono 16-bit WAV: sine tones with soft (raised-cosine) edges, so the
 * tones start and stop without clicks, separated by [gapMs] of silence.
 */
object SoftToneWav {
    /** One tone: [frequencyHz] for [durationMs] at [amplitude] (0..1, before the baked gain). */
    data class ToneSegment(
        val frequencyHz: Float,
        val durationMs: Int,
        val amplitude: Float,
    )

    const val SAMPLE_RATE = 44_100
    private const val EDGE_MS = 8

    fun write(
        file: File,
        segments: List<ToneSegment>,
        gapMs: Int = 0,
        bakedGain: Float = 1f,
    ) {
        file.parentFile?.mkdirs()
        MonoWavWriter(file, SAMPLE_RATE).use { writer ->
            segments.forEachIndexed { index, segment ->
                if (index > 0 && gapMs > 0) writer.writeFloatsAsPcm16(FloatArray(samplesFor(gapMs)))
                writer.writeFloatsAsPcm16(tone(segment, bakedGain))
            }
        }
    }

    private fun samplesFor(ms: Int): Int = SAMPLE_RATE * ms / 1000

    private fun tone(segment: ToneSegment, bakedGain: Float): FloatArray {
        val count = samplesFor(segment.durationMs)
        val edge = min(samplesFor(EDGE_MS), count / 2).coerceAtLeast(1)
        val level = (segment.amplitude * bakedGain).coerceIn(0f, 1f)
        return FloatArray(count) { i ->
            val fromEdge = min(i, count - 1 - i)
            val envelope = if (fromEdge >= edge) 1.0 else 0.5 - 0.5 * cos(PI * fromEdge / edge)
            (level * envelope * sin(2.0 * PI * segment.frequencyHz * i / SAMPLE_RATE)).toFloat()
        }
    }
}
