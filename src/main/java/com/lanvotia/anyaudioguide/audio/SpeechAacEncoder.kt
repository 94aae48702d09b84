/*
 * Converts a WAV recording into a smaller mono AAC-LC .m4a file beside it. The samples are decoded
 * to floats and fed to a MediaCodec encoder as 16-bit little-endian PCM, in chunks of up to 2,048
 * samples. A MediaMuxer writes the encoded frames into an MPEG-4 file. encodeForUpload logs both
 * sizes on success. On any throwable it deletes the partial output and returns null.
 */
package com.lanvotia.anyaudioguide.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.lanvotia.anyaudioguide.audio.shortstt.AudioPcmDecoder
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Shrinks a WAV capture to AAC in an .m4a file before it is uploaded for transcription. Returns
 * null when there is nothing to gain (not a WAV) or encoding fails; the caller then uploads the
 * original and deletes the encoded copy when done.
 */
@Singleton
class SpeechAacEncoder @Inject constructor(
    private val log: AppLogger,
) {
    private val decoder = AudioPcmDecoder()

    fun encodeForUpload(audioFile: File): File? {
        if (!audioFile.extension.equals("wav", ignoreCase = true)) return null
        // A WAV that cannot be decoded also yields null, before any output file is created.
        val pcm = decoder.decodeMonoFloat(audioFile) ?: return null
        // For example, talk.wav becomes talk_upload.m4a in the same folder.
        val out = File(audioFile.parentFile, audioFile.nameWithoutExtension + "_upload.m4a")
        return try {
            encode(pcm.samples, pcm.sampleRate, out)
            log.audio("speech_aac_encoded", "wav=${audioFile.length()} m4a=${out.length()}")
            out
        } catch (t: Throwable) {
            out.delete()
            log.audio("speech_aac_failed", "${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    private fun encode(samples: FloatArray, sampleRate: Int, out: File) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            // Each input buffer holds at most one chunk of 16-bit samples: 2,048 × 2 = 4,096
            // bytes.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, INPUT_CHUNK_SAMPLES * 2)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var track = -1
            var offset = 0
            var inputDone = false
            var idle = 0
            while (true) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = codec.getInputBuffer(inIndex)!!
                        buffer.clear()
                        // The chunk is bounded by the samples left and by the buffer's room in
                        // samples. With no samples, count is 0, and a single empty end-of-stream
                        // buffer is queued.
                        val count = minOf(INPUT_CHUNK_SAMPLES, samples.size - offset, buffer.remaining() / 2)
                        for (k in 0 until count) {
                            // Floats in −1..1 are scaled to the 16-bit range and clamped. For
                            // example, 0.5 gives 16383 and 1.2 clamps to 32767.
                            val v = (samples[offset + k] * Short.MAX_VALUE).toInt()
                                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                            // Low byte first, as the encoder expects little-endian PCM.
                            buffer.put((v and 0xFF).toByte())
                            buffer.put((v shr 8 and 0xFF).toByte())
                        }
                        // The timestamp comes from the samples already queued. At 16,000 Hz, an
                        // offset of 32,000 gives 2,000,000 µs.
                        val ptsUs = offset * 1_000_000L / sampleRate
                        offset += count
                        // The buffer that takes the last samples carries the end-of-stream flag,
                        // so the encoder flushes and later marks its final output.
                        inputDone = offset >= samples.size
                        val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        codec.queueInputBuffer(inIndex, 0, count * 2, ptsUs, flags)
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    // An encoder that stops producing output fails the encode instead of hanging.
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> check(++idle < MAX_IDLE_POLLS) { "encoder stalled" }
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The muxer can only start once a track exists, and the track uses the
                        // encoder's actual output format. Frames seen before this are not written,
                        // because of the track check.
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                    }
                    outIndex >= 0 -> {
                        idle = 0
                        val data = codec.getOutputBuffer(outIndex)!!
                        // Codec-config buffers carry setup data that is already in the output
                        // format, so they are skipped rather than written as samples.
                        val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (!isConfig && info.size > 0 && track >= 0) muxer.writeSampleData(track, data, info)
                        codec.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }
            // Only a muxer that was started is stopped; stopping one that never got a track would
            // throw.
            if (track >= 0) muxer.stop()
        } finally {
            // Errors from stop are ignored, so release still runs and any exception from the
            // encode loop propagates.
            runCatching { codec.stop() }
            codec.release()
            runCatching { muxer.release() }
        }
    }

    companion object {
        private const val BIT_RATE = 32_000
        private const val INPUT_CHUNK_SAMPLES = 2_048
        private const val TIMEOUT_US = 10_000L
        private const val MAX_IDLE_POLLS = 500
    }
}
