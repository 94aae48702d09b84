/*
 * Keeps the most recent audio samples in a fixed float array, overwriting the oldest once full,
 * and copies the newest ones back out in time order.
 */
package com.lanvotia.anyaudioguide.audio

class PcmRingBuffer(capacitySamples: Int) {
    private val buf = FloatArray(capacitySamples.coerceAtLeast(1))
    private var write = 0
    private var filled = 0

    val capacity: Int get() = buf.size

    fun clear() {
        write = 0
        filled = 0
    }

    fun push(samples: FloatArray, offset: Int = 0, count: Int = samples.size - offset) {
        if (count <= 0) return
        var i = offset
        var left = count
        while (left > 0) {
            val space = buf.size - write
            val n = minOf(space, left)
            samples.copyInto(buf, write, i, i + n)
            write = (write + n) % buf.size
            // Once filled reaches capacity it stays there, so pushing more than capacity keeps
            // only the last capacity samples.
            filled = minOf(buf.size, filled + n)
            i += n
            left -= n
        }
    }

    /** Last [maxSamples] samples in chronological order (oldest first). */
    fun copyTrailing(maxSamples: Int): FloatArray {
        val n = minOf(filled, maxSamples.coerceAtLeast(0))
        if (n == 0) return FloatArray(0)
        val out = FloatArray(n)
        // With capacity 8, write 3 and n 5, start is 6 and first is 2, so slots 6..7 are copied,
        // then slots 0..2.
        val start = (write - n + buf.size) % buf.size
        val first = minOf(n, buf.size - start)
        buf.copyInto(out, 0, start, start + first)
        if (first < n) {
            buf.copyInto(out, first, 0, n - first)
        }
        return out
    }
}
