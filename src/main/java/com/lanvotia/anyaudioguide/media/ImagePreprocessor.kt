package com.lanvotia.anyaudioguide.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

/**
 * Prepares a camera/gallery image for the vision API: re-encodes it as a JPEG
 * whose longest edge is no larger than [MAX_DIMENSION] pixels, at
 * [JPEG_QUALITY] compression. The original file on disk is never touched.
 */
object ImagePreprocessor {
    private const val MAX_DIMENSION = 1536

    private const val JPEG_QUALITY = 85

    /**
     * Returns the image at [source] as downsized JPEG bytes ready to embed in
     * a vision API request. Throws IllegalArgumentException when the file
     * cannot be decoded as an image at all.
     */
    fun toVisionJpegBytes(source: File): ByteArray {
        val original = BitmapFactory.decodeFile(source.absolutePath)
            ?: throw IllegalArgumentException("Could not decode image: ${source.absolutePath}")
        val scaled = scaleDown(original, MAX_DIMENSION)
        // createScaledBitmap can hand back the same instance. The original is recycled only when a
        // separate copy exists, because otherwise it is still needed for compress.
        if (scaled !== original) {
            original.recycle()
        }
        val output = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
        // The scaled copy is freed only after compress has finished reading its pixels.
        if (scaled !== original) {
            scaled.recycle()
        }
        return output.toByteArray()
    }

    private fun scaleDown(original: Bitmap, maxDimension: Int): Bitmap {
        val width = original.width
        val height = original.height
        val longestEdge = maxOf(width, height)
        if (longestEdge <= maxDimension) return original
        // Example: a 4000x3000 photo gives a scale of 0.384 and an output of 1536x1152.
        val scale = maxDimension.toFloat() / longestEdge.toFloat()
        // The floor of 1 keeps extreme aspect ratios valid, for example 10000x2 would otherwise
        // round its height to 0.
        val targetWidth = (width * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true)
    }
}
