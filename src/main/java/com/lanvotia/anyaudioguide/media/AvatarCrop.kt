/*
 * Computes a square avatar crop and converts pan drags between source-image and display axes.
 * displayPanDelta mirrors a source drag and then rotates it, while sourcePanDelta undoes the
 * rotation and then the mirror, so for the same quarter-turns and mirror flag each reverses the
 * other. cropRect clamps the scale to 1–3 and the offsets to −1..1, then places a square window
 * inside the image's centered largest square.
 */
package com.lanvotia.anyaudioguide.media

import kotlin.math.roundToInt

object AvatarCrop {
    data class Rect(val x: Int, val y: Int, val size: Int)

    data class PanDelta(val x: Float, val y: Float)

    fun normalizeQuarterTurns(quarterTurns: Int): Int {
        /**
         * Kotlin's % keeps the dividend's sign, so adding 4 maps negative counts into 0..3; for
         * example, −1 becomes 3.
         */
        return ((quarterTurns % 4) + 4) % 4
    }

    fun displayPanDelta(
        sourceX: Float,
        sourceY: Float,
        rotationQuarterTurns: Int,
        mirroredHorizontally: Boolean = false
    ): PanDelta {
        val horizontal = if (mirroredHorizontally) -sourceX else sourceX
        return when (normalizeQuarterTurns(rotationQuarterTurns)) {
            1 -> PanDelta(-sourceY, horizontal)
            2 -> PanDelta(-horizontal, -sourceY)
            3 -> PanDelta(sourceY, -horizontal)
            else -> PanDelta(horizontal, sourceY)
        }
    }

    fun sourcePanDelta(
        displayX: Float,
        displayY: Float,
        rotationQuarterTurns: Int,
        mirroredHorizontally: Boolean = false
    ): PanDelta {
        val unmirrored = when (normalizeQuarterTurns(rotationQuarterTurns)) {
            // This reverses displayPanDelta's turn 1, where display = (−sourceY, horizontal), so
            // horizontal = displayY and sourceY = −displayX.
            1 -> PanDelta(displayY, -displayX)
            2 -> PanDelta(-displayX, -displayY)
            3 -> PanDelta(-displayY, displayX)
            else -> PanDelta(displayX, displayY)
        }
        return if (mirroredHorizontally) {
            PanDelta(-unmirrored.x, unmirrored.y)
        } else {
            unmirrored
        }
    }

    fun cropRect(
        width: Int,
        height: Int,
        scale: Float,
        offsetX: Float,
        offsetY: Float
    ): Rect {
        require(width > 0 && height > 0)
        val square = minOf(width, height)
        val left = (width - square) / 2
        val top = (height - square) / 2
        val clampedScale = scale.coerceIn(
            1f,
            3f
        )
        // Example: a 400x300 image gives square 300, left 50 and top 0; scale 2 then gives side
        // 150 and travel 150.
        val side = (square / clampedScale).roundToInt().coerceIn(1, square)
        val travel = square - side
        val normalizedX = offsetX.coerceIn(-1f, 1f)
        val normalizedY = offsetY.coerceIn(-1f, 1f)
        // An offset of −1 puts the window at 0, 0 puts it at travel/2 and 1 puts it at travel;
        // with travel 150 and offsetX 1, x is 150 and the returned x is 200.
        val x = (travel / 2f + (travel / 2f) * normalizedX)
            .roundToInt()
            .coerceIn(0, travel)
        val y = (travel / 2f + (travel / 2f) * normalizedY)
            .roundToInt()
            .coerceIn(0, travel)
        return Rect(left + x, top + y, side)
    }
}
