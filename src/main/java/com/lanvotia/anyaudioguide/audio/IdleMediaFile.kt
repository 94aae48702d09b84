/*
 * Supplies a half-second silent WAV (mono, 16-bit PCM, 8 kHz) from the cache directory, writing it
 * only when it is missing or empty. writeSilentWav builds the 44-byte header field by field in
 * little-endian order through the two helpers, then appends zero samples.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import java.io.File
import java.io.RandomAccessFile

/**
 * A short silent WAV file, cached in the app's cache directory.
 */
object IdleMediaFile {

    private const val FILE_NAME = "idle_silence.wav"
    private const val SAMPLE_RATE = 8_000
    private const val NUM_CHANNELS = 1
    private const val BITS_PER_SAMPLE = 16
    private const val DURATION_MS = 500

    fun get(context: Context): File {
        val file = File(context.cacheDir, FILE_NAME)
        // An existing non-empty file is reused without checking its contents.
        if (!file.exists() || file.length() == 0L) {
            writeSilentWav(file)
        }
        return file
    }

    private fun writeSilentWav(file: File) {
        // Worked values: 8000 × 500 / 1000 = 4000 samples at 2 bytes each gives dataSize 8000 and
        // byteRate 16000. totalSize is 8036 because the RIFF size excludes the first 8 bytes.
        val numSamples = SAMPLE_RATE * DURATION_MS / 1000
        val bytesPerSample = NUM_CHANNELS * BITS_PER_SAMPLE / 8
        val dataSize = numSamples * bytesPerSample
        val byteRate = SAMPLE_RATE * NUM_CHANNELS * BITS_PER_SAMPLE / 8
        val totalSize = dataSize + 44 - 8

        RandomAccessFile(file, "rw").use { raf ->
            raf.writeBytes("RIFF")
            raf.writeIntLE(totalSize)
            raf.writeBytes("WAVE")
            raf.writeBytes("fmt ")
            // Under the WAV format, 16 is the PCM fmt chunk size and 1 marks uncompressed PCM.
            raf.writeIntLE(16)
            raf.writeShortLE(1)
            raf.writeShortLE(NUM_CHANNELS.toShort())
            raf.writeIntLE(SAMPLE_RATE)
            raf.writeIntLE(byteRate)
            raf.writeShortLE(bytesPerSample.toShort())
            raf.writeShortLE(BITS_PER_SAMPLE.toShort())
            raf.writeBytes("data")
            raf.writeIntLE(dataSize)
            // In signed 16-bit PCM, zero bytes are silence.
            repeat(dataSize) { raf.write(0) }
        }
    }

    /**
     * RandomAccessFile.writeInt is big-endian, so WAV fields are written byte by byte, lowest
     * first.
     */
    private fun RandomAccessFile.writeIntLE(v: Int) {
        writeByte(v and 0xFF)
        writeByte((v shr 8) and 0xFF)
        writeByte((v shr 16) and 0xFF)
        writeByte((v shr 24) and 0xFF)
    }

    private fun RandomAccessFile.writeShortLE(v: Short) {
        writeByte(v.toInt() and 0xFF)
        writeByte((v.toInt() shr 8) and 0xFF)
    }
}
