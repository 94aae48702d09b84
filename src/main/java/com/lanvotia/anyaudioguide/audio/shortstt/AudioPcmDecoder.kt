/*
 * Turns a short audio file into mono float samples in [-1, 1) plus its sample rate, keeping at
 * most 30 seconds. decodeMonoFloat sends .wav files to a direct RIFF parser that accepts only PCM
 * mono. Every other file goes through MediaExtractor into a MediaCodec decoder, and
 * appendPcm16LeMono averages the decoded 16-bit output to mono. Any exception on either path
 * becomes a null result.
 */
package com.lanvotia.anyaudioguide.audio.shortstt

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import javax.inject.Inject
import javax.inject.Singleton

/** Decodes a small audio file to mono float PCM (channels are averaged), capped at 30 seconds. */
@Singleton
class AudioPcmDecoder @Inject constructor() {

    /**
     * Samples are normalized to [-1, 1), and sampleRate is needed to read their timing because
     * neither path resamples.
     */
    data class PcmAudio(
        val samples: FloatArray,
        val sampleRate: Int,
    )

    fun decodeMonoFloat(file: File): PcmAudio? {
        /**
         * Files that are missing or under 64 bytes are rejected before any parsing; a WAV header
         * alone is 44 bytes.
         */
        if (!file.exists() || file.length() < 64L) return null
        /**
         * runCatching turns every failure below, including the IllegalArgumentException and
         * error() calls, into null.
         */
        return runCatching {
            if (file.extension.equals("wav", ignoreCase = true)) {
                decodeWavPcm16Mono(file)
            } else {
                decodeInternal(file)
            }
        }.getOrNull()
    }

    /** Fast WAV16 mono parse that reads the RIFF chunks directly instead of using MediaExtractor. */
    private fun decodeWavPcm16Mono(file: File): PcmAudio {
        val data = file.readBytes()
        if (data.size < 44) throw IllegalArgumentException("wav_too_short")
        if (String(data, 0, 4, Charsets.US_ASCII) != "RIFF") throw IllegalArgumentException("not_riff")
        if (String(data, 8, 4, Charsets.US_ASCII) != "WAVE") throw IllegalArgumentException("not_wave")

        var pos = 12
        // This default is used only when no fmt chunk comes before the data chunk.
        var sampleRate = 16000
        var dataStart = -1
        var dataSize = 0

        // Walks the chunks, each a 4-byte id plus a little-endian 32-bit size; unknown ids such as
        // LIST are skipped by the position update at the end of the loop.
        while (pos + 8 <= data.size) {
            val id = String(data, pos, 4, Charsets.US_ASCII)
            val chunkSize = ByteBuffer.wrap(data, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val body = pos + 8
            when (id) {
                "fmt " -> {
                    val fmt = ByteBuffer.wrap(data, body, chunkSize).order(ByteOrder.LITTLE_ENDIAN)
                    // Reads the fields in header order: format tag, channel count, then sample
                    // rate. Tag 1 means integer PCM.
                    val audioFormat = fmt.short.toInt() and 0xFFFF
                    val channels = fmt.short.toInt() and 0xFFFF
                    sampleRate = fmt.int
                    if (audioFormat != 1) throw IllegalArgumentException("wav_not_pcm")
                    if (channels != 1) throw IllegalArgumentException("wav_not_mono")
                }
                "data" -> {
                    dataStart = body
                    dataSize = chunkSize
                    // Scanning stops at the first data chunk, so chunks after it are never read.
                    break
                }
            }
            // Chunks are padded to an even size.
            pos = body + chunkSize + (chunkSize and 1)
        }
        if (dataStart < 0) throw IllegalArgumentException("wav_no_data")

        // Two bytes per sample, capped at 30 seconds. At 16000 Hz the cap is 480000 samples, so a
        // 1000000-byte data chunk yields 480000 samples.
        val maxSamples = minOf(dataSize / 2, sampleRate * 30)
        val out = FloatArray(maxSamples)
        val shorts = ByteBuffer.wrap(data, dataStart, maxSamples * 2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
        var i = 0
        while (i < maxSamples) {
            // Scales a signed 16-bit value to float: -32768 becomes -1.0 and 16384 becomes 0.5.
            out[i] = shorts.get() / 32768f
            i++
        }
        return PcmAudio(out, sampleRate)
    }

    private fun decodeInternal(file: File): PcmAudio {
        val extractor = MediaExtractor()
        extractor.setDataSource(file.absolutePath)
        // Uses the first track whose MIME type starts with audio/. The extractor is released here
        // because the later finally block is not yet in scope.
        val trackIndex =
            (0 until extractor.trackCount).firstOrNull { i ->
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                mime?.startsWith("audio/") == true
            } ?: run {
                extractor.release()
                error("no_audio_track")
            }
        extractor.selectTrack(trackIndex)
        val format = extractor.getTrackFormat(trackIndex)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: MediaFormat.MIMETYPE_AUDIO_AAC
        // Clamped to at least 8000 Hz and one channel; the 30-second cap and the ArrayList
        // capacity both derive from this rate.
        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE).coerceAtLeast(8000)
        val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)

        // If no decoder exists for the MIME type, the extractor is released before rethrowing,
        // because the codec-level finally block has not started yet.
        val codec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        try {
            codec.configure(format, null, null, 0)
            codec.start()

            val chunks = ArrayList<Float>(sampleRate * 4)
            val bufferInfo = MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false
            // The loop ends on output end-of-stream or once this many mono samples are gathered,
            // whichever comes first.
            val maxSamples = sampleRate * 30

            while (!sawOutputEos && chunks.size < maxSamples) {
                if (!sawInputEos) {
                    // Input and output are each dequeued with a 10 ms timeout, so one pass can
                    // feed one compressed sample and drain one decoded buffer.
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val buffer = codec.getInputBuffer(inputIndex)!!
                        val sampleSize = extractor.readSampleData(buffer, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged end-of-stream then tells the codec to flush.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEos = true
                        } else {
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                extractor.sampleTime,
                                0,
                            )
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000)
                when {
                    outIndex >= 0 -> {
                        if (bufferInfo.size > 0) {
                            val out = codec.getOutputBuffer(outIndex)!!
                            out.position(bufferInfo.offset)
                            out.limit(bufferInfo.offset + bufferInfo.size)
                            // Only the bytes between offset and offset+size are decoded, read as
                            // 16-bit little-endian samples.
                            appendPcm16LeMono(out, channelCount, chunks, maxSamples)
                        }
                        val eos = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        // The flags are read before the buffer is handed back to the codec.
                        codec.releaseOutputBuffer(outIndex, false)
                        if (eos) sawOutputEos = true
                    }
                    // Format changes and timeouts just retry the loop, and channelCount stays as
                    // read from the extractor.
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                }
            }

            codec.stop()

            return PcmAudio(chunks.toFloatArray(), sampleRate)
        } finally {
            codec.release()
            extractor.release()
        }
    }

    private fun appendPcm16LeMono(
        buffer: ByteBuffer,
        channelCount: Int,
        out: ArrayList<Float>,
        maxSamples: Int,
    ) {
        val shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Only whole frames are read: 1025 shorts in stereo give 512 frames, and the odd trailing
        // value is not read.
        val frameCount = shorts.remaining() / channelCount
        var frame = 0
        while (frame < frameCount && out.size < maxSamples) {
            var sum = 0
            repeat(channelCount) {
                sum += shorts.get().toInt()
            }
            // Integer division truncates toward zero. Stereo 100 and -301 sum to -201, which
            // averages to -100 and is stored as -100/32768.
            out.add((sum / channelCount).toFloat() / 32768f)
            frame++
        }
        if (frame < frameCount) {
            val consumed = frameCount - frame
            shorts.position(minOf(shorts.limit(), shorts.position() + consumed * channelCount))
        }
    }
}
