/*
 * Plays short audio cues that mark stages of the guide and interview pipelines. At construction it
 * writes each tone cue as a WAV file into the cache directory if the file is absent, loads those
 * files into a SoundPool, and starts collectors that copy the cue volume and silent-mode settings
 * into volatile fields. The transition methods map each new pipeline state to a cue and start or
 * stop a repeating tick while work is in progress. Every playback first passes shouldPlay, so
 * silent mode, zero volume, a non-normal ringer or a muted system stream suppress it, and this
 * includes the shutter sound.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaActionSound
import android.media.SoundPool
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class StageCuePlayer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettings: AppSettingsRepository,
) {
    /**
     * Dispatchers.Main.immediate runs the collectors and the ticker on the main thread, and
     * SupervisorJob keeps a failure in one child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    /**
     * Filled once in init for every cue except PHOTO_SNAP. play returns early for any cue that has
     * no entry here.
     */
    private val soundIds = mutableMapOf<StageCue, Int>()
    private val shutter = MediaActionSound()

    /**
     * At most one ticker runs at a time, because startPreparingTicker cancels the previous job
     * before it launches a new one.
     */
    private var preparingTickerJob: Job? = null
    /**
     * Written by the settings collector and read on every play call. It stays at full volume until
     * the first setting value arrives.
     */
    @Volatile
    private var userVolume = 1f

    /** True while the guide sound mode is Silent; suppresses all cue playback. */
    @Volatile
    private var soundModeSilent: Boolean = false

    init {
        shutter.load(MediaActionSound.SHUTTER_CLICK)
        // This must run before the load loop so that every path handed to SoundPool already
        // exists.
        ensureCueFiles()
        StageCue.entries.forEach { cue ->
            if (cue == StageCue.PHOTO_SNAP) return@forEach
            val file = cueFile(cue)
            soundIds[cue] = soundPool.load(file.absolutePath, 1)
        }
        scope.launch {
            appSettings.cueVolume.collect { volume ->
                userVolume = volume
            }
        }
        scope.launch {
            appSettings.guideSoundMode.collect { mode ->
                soundModeSilent = mode == GuideSoundMode.Silent
                // Switching to Silent also stops a running ticker. Leaving Silent does not restart
                // it; the next work-stage transition does.
                if (soundModeSilent) {
                    stopPreparingTicker()
                }
            }
        }
    }

    /**
     * volumeScale multiplies the user volume. For example, a user volume of 1 and a scale of 1
     * give 1 × 0.85 ÷ 1.7 = 0.5 as the SoundPool volume.
     */
    fun play(cue: StageCue, volumeScale: Float = 1f) {
        if (!shouldPlay()) return
        if (cue == StageCue.PHOTO_SNAP) {
            shutter.play(MediaActionSound.SHUTTER_CLICK)
            return
        }
        val id = soundIds[cue] ?: return
        val slot = cueSoundPoolVolume(userVolume, volumeScale)
        // Skips results at or near zero, such as those from a scale of 0, instead of calling
        // SoundPool.
        if (slot <= 0.001f) return
        // Uses the same volume on both channels, priority 1, no looping and normal playback rate.
        soundPool.play(id, slot, slot, 1, 0, 1f)
    }

    fun playForPipelineTransition(from: GuidePipelineState, to: GuidePipelineState) {
        // Only a change of state type makes a sound. For example, one Error followed by another
        // Error with different contents plays nothing.
        if (from::class == to::class) return
        when (to) {
            is GuidePipelineState.Recording -> {
                stopPreparingTicker()
                play(StageCue.LISTEN_START)
            }
            is GuidePipelineState.Transcribing -> {
                // Each work stage restarts the ticker, so moving from Transcribing to Generating
                // resets the 8-second countdown.
                startPreparingTicker()
                play(StageCue.PROCESSING)
            }
            is GuidePipelineState.Generating -> {
                startPreparingTicker()
                play(StageCue.THINKING)
            }
            is GuidePipelineState.Synthesizing -> {
                startPreparingTicker()
                play(StageCue.BUILDING)
            }
            is GuidePipelineState.Playing -> {
                stopPreparingTicker()
                play(StageCue.READY)
            }
            is GuidePipelineState.Error -> {
                stopPreparingTicker()
                play(StageCue.ERROR)
            }
            // Idle only silences the ticker and plays no cue.
            GuidePipelineState.Idle -> stopPreparingTicker()
        }
    }

    fun playForInterviewTransition(from: InterviewPipelineState, to: InterviewPipelineState) {
        if (from::class == to::class) return
        when (to) {
            InterviewPipelineState.Recording -> {
                stopPreparingTicker()
                play(StageCue.LISTEN_START)
            }
            InterviewPipelineState.Listening -> {
                stopPreparingTicker()
                // Returning straight from recording needs no extra cue.
                if (from != InterviewPipelineState.Recording) {
                    play(StageCue.READY)
                }
            }
            InterviewPipelineState.Processing -> {
                startPreparingTicker()
                play(StageCue.THINKING)
            }
            is InterviewPipelineState.Speaking -> {
                stopPreparingTicker()
                // Speaking ends the ticker while playing BUILDING. In the guide flow, BUILDING
                // instead comes with a running ticker during Synthesizing.
                play(StageCue.BUILDING)
            }
            is InterviewPipelineState.Complete -> {
                stopPreparingTicker()
                play(StageCue.READY)
            }
            is InterviewPipelineState.Error -> {
                stopPreparingTicker()
                play(StageCue.ERROR)
            }
            InterviewPipelineState.Idle -> stopPreparingTicker()
        }
    }

    private fun startPreparingTicker() {
        preparingTickerJob?.cancel()
        // The first tick sounds after one full interval, not immediately. Each tick still goes
        // through shouldPlay, so muting during the wait only skips ticks and keeps the loop alive.
        preparingTickerJob = scope.launch {
            while (isActive) {
                delay(PREPARING_TICK_MS)
                play(StageCue.PREPARING_TICK)
            }
        }
    }

    private fun stopPreparingTicker() {
        preparingTickerJob?.cancel()
        preparingTickerJob = null
    }

    private fun shouldPlay(): Boolean {
        if (soundModeSilent) return false
        if (userVolume <= 0.001f) return false
        // Vibrate and silent ringer modes suppress every cue, including the shutter click.
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return false
        val systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)
        return systemVolume > 0
    }

    private fun ensureCueFiles() {
        StageCue.entries.forEach { cue ->
            if (cue == StageCue.PHOTO_SNAP) return@forEach
            val f = cueFile(cue)
            // An empty file counts as missing and is written again.
            if (!f.exists() || f.length() == 0L) {
                writeCue(f, cue)
            }
        }
    }

    private fun cueDir(): File {
        val dir = File(context.cacheDir, "stage_cues")
        dir.mkdirs()
        return dir
    }

    /**
     * The version suffix is part of the name, so changing CUE_FILE_VERSION makes every lookup
     * miss. Each cue is then regenerated under the new name, for example listen_start_v3.wav.
     */
    private fun cueFile(cue: StageCue): File =
        File(cueDir(), "${cue.name.lowercase()}_$CUE_FILE_VERSION.wav")

    /**
     * Every tone cue is written with CUE_BAKED_GAIN, which cueSoundPoolVolume divides back out at
     * play time.
     */
    private fun writeCue(file: File, cue: StageCue) {
        when (cue) {
            StageCue.LISTEN_START -> SoftToneWav.write(
                file,
                listOf(
                    SoftToneWav.ToneSegment(523.25f, 55, 0.45f),
                    SoftToneWav.ToneSegment(659.25f, 70, 0.55f),
                ),
                30,
                CUE_BAKED_GAIN,
            )
            StageCue.PROCESSING -> SoftToneWav.write(
                file,
                listOf(SoftToneWav.ToneSegment(587.33f, 90, 0.50f)),
                bakedGain = CUE_BAKED_GAIN,
            )
            StageCue.THINKING -> SoftToneWav.write(
                file,
                listOf(
                    SoftToneWav.ToneSegment(698.46f, 45, 0.45f),
                    SoftToneWav.ToneSegment(783.99f, 55, 0.52f),
                ),
                40,
                CUE_BAKED_GAIN,
            )
            StageCue.PREPARING_TICK -> {
                // Five identical segments make up one burst, which plays as a single tick.
                val segments = buildList {
                    repeat(5) {
                        add(SoftToneWav.ToneSegment(1480f, 22, 0.5f))
                    }
                }
                SoftToneWav.write(file, segments, 70, CUE_BAKED_GAIN)
            }
            StageCue.BUILDING -> SoftToneWav.write(
                file,
                listOf(
                    SoftToneWav.ToneSegment(523.25f, 60, 0.42f),
                    SoftToneWav.ToneSegment(587.33f, 60, 0.48f),
                    SoftToneWav.ToneSegment(659.25f, 75, 0.55f),
                ),
                25,
                CUE_BAKED_GAIN,
            )
            StageCue.READY -> SoftToneWav.write(
                file,
                listOf(
                    SoftToneWav.ToneSegment(783.99f, 65, 0.48f),
                    SoftToneWav.ToneSegment(987.77f, 85, 0.58f),
                ),
                35,
                CUE_BAKED_GAIN,
            )
            StageCue.ERROR -> SoftToneWav.write(
                file,
                listOf(
                    SoftToneWav.ToneSegment(440f, 70, 0.45f),
                    SoftToneWav.ToneSegment(349.23f, 90, 0.42f),
                ),
                45,
                CUE_BAKED_GAIN,
            )
            StageCue.WARNING_TICK -> SoftToneWav.write(
                file,
                listOf(SoftToneWav.ToneSegment(880f, 40, 0.40f)),
                bakedGain = CUE_BAKED_GAIN,
            )
            // ensureCueFiles skips PHOTO_SNAP, so this branch is not reached from there. Any
            // caller that does pass it gets an IllegalStateException.
            StageCue.PHOTO_SNAP -> error("photo snap uses MediaActionSound")
        }
    }

    companion object {
        private const val CUE_FILE_VERSION = "v3"
        /**
         * Sets both the gap between preparing ticks and the delay before the first tick.
         */
        private const val PREPARING_TICK_MS = 8_000L
    }
}
