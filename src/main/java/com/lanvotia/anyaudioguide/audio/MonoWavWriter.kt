/*
 * Streams mono 16-bit PCM into a file as a 44-byte-header WAV. The header is written with zero
 * sizes at construction, each write appends samples and adds to the byte count, and close seeks
 * back to fill in the two size fields. Until close runs, the size fields on disk stay zero.
 */
package com.lanvotia.anyaudioguide.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes a mono 16-bit WAV file incrementally. */
class MonoWavWriter(
    private val file: File,
    private val sampleRate: Int,
) : AutoCloseable {
    /**
     * Opening truncates any existing file, so the writer always starts from an empty file.
     */
    private val raf = RandomAccessFile(file, "rw").apply { setLength(0) }
    private var dataBytes = 0L
    private var closed = false

    init {
        writeHeaderPlaceholder()
    }

    @Synchronized
    fun writePcm16Le(shorts: ShortArray, count: Int = shorts.size) {
        if (closed || count <= 0) return
        val bytes = ByteArray(count * 2)
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
            bb.putShort(shorts[i])
        }
        raf.write(bytes)
        dataBytes += bytes.size
    }

    fun writeFloatsAsPcm16(samples: FloatArray, offset: Int = 0, count: Int = samples.size - offset) {
        if (count <= 0) return
        val shorts = ShortArray(count)
        for (i in 0 until count) {
            // Floats are scaled by 32767 and clamped, so 0.5 becomes 16383 and 1.5 clamps to
            // 32767.
            val v = (samples[offset + i] * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            shorts[i] = v.toShort()
        }
        writePcm16Le(shorts)
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        try {
            patchHeader()
        } finally {
            raf.close()
        }
    }

    private fun writeHeaderPlaceholder() {
        val hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        hdr.put("RIFF".toByteArray(Charsets.US_ASCII))
        hdr.putInt(0)
        hdr.put("WAVE".toByteArray(Charsets.US_ASCII))
        hdr.put("fmt ".toByteArray(Charsets.US_ASCII))
        hdr.putInt(16)
        hdr.putShort(1)
        hdr.putShort(1)
        hdr.putInt(sampleRate)
        // Byte rate and block align assume one channel of 2-byte samples, so 16000 Hz gives 32000
        // bytes per second.
        hdr.putInt(sampleRate * 2)
        hdr.putShort(2)
        hdr.putShort(16)
        hdr.put("data".toByteArray(Charsets.US_ASCII))
        hdr.putInt(0)
        raf.write(hdr.array())
    }

    private fun patchHeader() {
        val dataSize = dataBytes.toInt()
        // The RIFF size counts everything after its own 8-byte prefix, which is 36 header bytes
        // plus the data; one second at 16000 Hz gives 32000 + 36 = 32036.
        val riffSize = 36 + dataSize
        raf.seek(4)
        writeIntLe(riffSize)
        // Offset 40 is the data chunk's size field in the 44-byte header.
        raf.seek(40)
        writeIntLe(dataSize)
    }

    private fun writeIntLe(v: Int) {
        raf.write(
            byteArrayOf(
                (v and 0xff).toByte(),
                (v shr 8 and 0xff).toByte(),
                (v shr 16 and 0xff).toByte(),
                (v shr 24 and 0xff).toByte(),
            ),
        )
    }
}
