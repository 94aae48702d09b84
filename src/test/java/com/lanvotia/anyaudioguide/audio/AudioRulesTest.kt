package com.lanvotia.anyaudioguide.audio

import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Capture-side rules: the trailing-audio ring, the WAV file header, VAD windows, the speech gates, the silence confirm. */
class AudioRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun ringBufferKeepsTheNewestSamplesOldestFirst() {
        val ring = PcmRingBuffer(4)
        ring.push(floatArrayOf(1f, 2f, 3f))
        assertArrayEquals(floatArrayOf(2f, 3f), ring.copyTrailing(2), 0f)
        // Offset skips the 9; the write wraps past the end.
        ring.push(floatArrayOf(9f, 4f, 5f, 6f), offset = 1)
        assertArrayEquals(floatArrayOf(3f, 4f, 5f, 6f), ring.copyTrailing(10), 0f)
        ring.push(floatArrayOf(7f, 8f, 9f, 10f, 11f, 12f))
        assertArrayEquals(floatArrayOf(9f, 10f, 11f, 12f), ring.copyTrailing(4), 0f)
        ring.clear()
        assertEquals(0, ring.copyTrailing(4).size)
        // A zero capacity still keeps one sample.
        val tiny = PcmRingBuffer(0).apply { push(floatArrayOf(1f, 2f)) }
        assertArrayEquals(floatArrayOf(2f), tiny.copyTrailing(3), 0f)
    }

    @Test
    fun wavWriterTruncatesClampsAndPatchesSizesOnClose() {
        val file = tmp.newFile("clip.wav").apply { writeBytes(ByteArray(200)) }
        val writer = MonoWavWriter(file, 16000)
        writer.writeFloatsAsPcm16(floatArrayOf(0.5f, 1.5f, -1.5f))
        writer.writePcm16Le(shortArrayOf(7, 8, 9), count = 2)
        writer.close()
        writer.writePcm16Le(shortArrayOf(1))
        writer.close()
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(54, b.capacity())
        assertEquals("RIFF", String(file.readBytes(), 0, 4, Charsets.US_ASCII))
        assertEquals(46, b.getInt(4))
        assertEquals(16000, b.getInt(24))
        assertEquals(32000, b.getInt(28))
        assertEquals(10, b.getInt(40))
        assertEquals(listOf<Short>(16383, 32767, -32768, 7, 8), (0 until 5).map { b.getShort(44 + 2 * it) })
    }

    @Test
    fun vadSessionFeedsOnlyFullWindowsAndCarriesTheRest() {
        val session = LiveSileroVadEngine.Session(Vad(config = VadModelConfig()), windowSize = 4)
        val loud = FloatArray(6) { 0.5f }
        // 6 samples: one full window judged, 2 carried over.
        assertTrue(session.accept(loud))
        // The carried 2 loud samples plus 2 quiet ones make the next window (RMS 0.35: speech).
        assertTrue(session.accept(FloatArray(2)))
        // A partial window does not change the verdict; 4 quiet samples in total do.
        assertTrue(session.accept(FloatArray(3)))
        assertFalse(session.accept(FloatArray(1)))
        assertTrue(session.accept(loud.copyOf(4)))
        // After release the last verdict stands and the VAD is not fed.
        session.release()
        assertTrue(session.accept(FloatArray(4)))
    }

    /** Writes [seconds] of 16 kHz audio, a 200 Hz tone where [loud] says so, through the app's writer. */
    private fun clip(seconds: Double, amp: Float, loud: (Double) -> Boolean): File {
        val n = (seconds * 16000).toInt()
        val samples = FloatArray(n) { i ->
            val t = i / 16000.0
            if (loud(t)) (amp * sin(2 * PI * 200 * t)).toFloat() else 0f
        }
        val wav = File.createTempFile("clip", ".wav", tmp.root)
        MonoWavWriter(wav, 16000).use { it.writeFloatsAsPcm16(samples) }
        return wav
    }

    @Test
    fun presenceGatesSortQuietShortChoppyAndSustainedSpeech() {
        val analyzer = SpeechPresenceAnalyzer()
        val quiet = analyzer.analyze(clip(2.0, 0.02f) { it in 0.5..1.5 })
        assertEquals("too_quiet", quiet.reason)
        assertFalse(quiet.hasLikelySpeech)
        // A one-second clip with a loud 0.6 s word passes on the short band.
        val word = analyzer.analyze(clip(1.0, 0.3f) { it in 0.2..0.8 })
        assertEquals("short_band", word.reason)
        assertTrue(word.hasLikelySpeech && word.hasSubstantialSpeech)
        // 100 ms bursts over 3 s: busy enough, but no run reaches 160 ms.
        val clicks = analyzer.analyze(clip(3.0, 0.3f) { (it * 10).toInt() % 2 == 0 })
        assertEquals("short_run", clicks.reason)
        assertFalse(clicks.hasLikelySpeech)
        val talk = analyzer.analyze(clip(3.0, 0.3f) { it in 1.0..2.0 })
        assertEquals("ok", talk.reason)
        assertTrue(talk.hasSubstantialSpeech)
        assertEquals(3000L, talk.durationMs)
        assertEquals("undecodable", analyzer.analyze(tmp.newFile("x.wav")).reason)
    }

    @Test
    fun silenceConfirmExtendsOnlyWhileTheTurnIsStillGrowing() {
        // Floor 100, margin 200, min hold 400: louder than 500 is an impulse.
        fun decide(text: String, last: String? = null, amp: Int = 300, extends: Int = 0) =
            SherpaConfirmPolicy.decide(amp, 100, 350, extends, 2, 200, 400, last, text)
        fun verdict(d: SherpaConfirmPolicy.Decision) = Triple(d.commit, d.extends, d.newConfirmText)
        assertEquals(Triple(false, 1, "where is the"), verdict(decide("Where is the", last = "where is")))
        assertEquals(Triple(false, 2, "um"), verdict(decide("um", extends = 1)))
        assertEquals(Triple(true, 1, "um"), verdict(decide("um", last = "um", extends = 1)))
        assertTrue(decide("where is the exit", last = "where is the exit").commit)
        assertTrue(decide("where was the exit", last = "where is").commit)
        assertTrue(decide("tell me more").commit)
        assertTrue(decide("").commit)
        assertTrue(decide("hello").commit)
        assertTrue(decide("where is the", last = "where is", amp = 501).commit)
        assertEquals(Triple(true, 2, "where is"), verdict(decide("where is the", last = "where is", extends = 2)))
    }
}
