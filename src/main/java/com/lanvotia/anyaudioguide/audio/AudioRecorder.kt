/*
 * Records 16 kHz mono PCM into a WAV file under the cache's recordings folder and decides when a
 * take should end. Every 200 ms poll's peak amplitude feeds a rolling noise floor and ambient
 * estimate, which set the speech threshold, unless a Silero VAD session supplies the speech flag
 * instead. start() resets state, opens the Bluetooth SCO route, the AudioRecord, the writer and
 * the VAD, then launches a capture loop on IO and a progress loop. On an automatic stop the loop
 * sets pendingStopReason, emits a RecordingEvent and raises stopRequested, and stop() then
 * releases everything and keeps or deletes the file. A generation counter, bumped by start and
 * stop, lets the loop and the off-thread Sherpa confirm jobs detect a newer take, and device or
 * setting changes only raise a reroute flag that the loop acts on between reads.
 */
package com.lanvotia.anyaudioguide.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import com.lanvotia.anyaudioguide.audio.shortstt.PackEnsureResult
import com.lanvotia.anyaudioguide.audio.shortstt.SherpaShortSttEngine
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttPackManager
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.domain.validation.TranscriptionValidator
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * One Hilt-wide instance; its capture fields are written from the caller's thread in start/stop
 * and from the capture coroutine on Dispatchers.IO, with only the writer swap, the WAV write and
 * the ring buffer taken under captureMutex.
 */
@Singleton
class AudioRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val log: AppLogger,
    private val dingPlayer: RecordingDingPlayer,
    private val appAudioFocus: AppAudioFocusController,
    private val appSettings: AppSettingsRepository,
    private val audioIoRouter: AudioIoRouter,
    private val bluetoothScoCapture: BluetoothScoCapture,
    private val sileroVadEngine: LiveSileroVadEngine,
    private val sherpaEngine: SherpaShortSttEngine,
    private val shortSttPackManager: ShortSttPackManager,
) {

    companion object {
        /**
         * Used as the AudioRecord source and compared with VoiceRecognition in
         * applyPreferredHeadset; with Mic here, that comparison is false.
         */
        internal val CAPTURE_SOURCE = CaptureAudioSource.Mic

        /**
         * stop() keeps a take only if it lasted at least this long and the file has at least
         * MIN_FILE_BYTES; otherwise the file is deleted and stop() returns null.
         */
        const val MIN_DURATION_MS = 400L
        /**
         * At 240 000 ms elapsed the capture loop ends the take (or soft-resets it when nothing was
         * said in a soft-reset mode); the progress loop flags nearMaxTime from 225 000 ms, which
         * is this minus MAX_TIME_WARNING_MS.
         */
        const val MAX_DURATION_MS = 240_000L
        const val MAX_TIME_WARNING_MS = 15_000L
        const val MIN_FILE_BYTES = 2048L
        /**
         * Floor for the adaptive threshold; amplitudes are absolute 16-bit sample peaks, so they
         * range from 0 to 32768.
         */
        const val SPEECH_AMPLITUDE_THRESHOLD = 1200
        /**
         * Sets both the progress loop's delay and the audio poll length: at 16 kHz one poll is 3
         * 200 samples, and every speech poll adds 200 ms to speechMsAccumulated.
         */
        private const val POLL_INTERVAL_MS = 200L
        /**
         * Light ding while recording normally, counted from startedAt.
         */
        private const val BACKGROUND_DING_INTERVAL_MS = 30_000L
        /**
         * Faster ding once the take is within MAX_TIME_WARNING_MS of the cap.
         */
        private const val WARNING_DING_INTERVAL_MS = 5_000L
        /**
         * Polls in the first 300 ms after startedAt update the floor estimates but make no speech
         * or silence decision.
         */
        private const val SPEECH_DETECT_START_MS = 300L
        /**
         * The no-speech timer cannot start earlier than this, so an Empty stop with a 5 000 ms
         * silence setting comes at about 6 200 ms at the soonest.
         */
        private const val EMPTY_DETECT_START_MS = 1_200L
        /**
         * Equal to one poll, so the first poll counted as speech already sets hadSpeech.
         */
        private const val MIN_SPEECH_MS = 200L
        /**
         * Sliding window of 40 polls, about 8 s, from which the floor (20th percentile) and
         * ambient (median) are read.
         */
        private const val FLOOR_WINDOW_SAMPLES = 40
        /** Amplitude above the noise floor that still counts as near-floor for the confirm pass. */
        private const val CONFIRM_NEAR_FLOOR_MARGIN = 800
        /** Ambient estimate at which the room counts as noisy. */
        private const val NOISY_AMBIENT_EST = 3000
        /**
         * Extra headroom added to the ambient margin when ambientEst reaches NOISY_AMBIENT_EST.
         */
        private const val NOISY_AMBIENT_EXTRA_MARGIN = 400
        /**
         * Extra silence required before a confirm, applied only when Silero is in use and the room
         * is noisy.
         */
        private const val NOISY_SILENCE_EXTRA_MS = 1_000L
        /**
         * Once speech has been heard, the amplitude test uses a lower hold threshold: 35/100 of
         * the threshold, but never under 500; for example 1 700 gives 595 and 1 200 gives 500 (420
         * lifted).
         */
        private const val MIN_HOLD_AMPLITUDE = 500
        private const val HOLD_THR_NUMERATOR = 35
        private const val HOLD_THR_DENOMINATOR = 100
        /**
         * After speech, a running silence timer is cleared only by this many consecutive speech
         * polls (400 ms), so a single stray peak does not restart it.
         */
        private const val SPEECH_HOLD_POLLS = 2
        /** Seconds of trailing audio kept for the Sherpa confirm pass. */
        private const val SHERPA_CONFIRM_SECONDS = 3
        /**
         * Once sherpaExtends reaches this count, evaluateSherpaConfirm commits without
         * transcribing, so capture is extended at most once per silence run.
         */
        private const val MAX_SHERPA_EXTENDS = 1
        /**
         * A speech poll sets a countdown of 2 that each non-speech poll lowers; a non-zero value
         * is passed as the recent-speech hint to the soft-reset policy.
         */
        private const val RECENT_SPEECH_POLLS = 2
        /**
         * Sentinel meaning no input device was preferred for the current AudioRecord.
         */
        private const val NO_PREFERRED_DEVICE = -1
    }

    /**
     * Long-lived scope for the settings collectors, both loops and the confirm jobs; SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One peak per poll for the current take, read by buildMetrics; always accessed under
     * synchronized(liveAmps) because the capture loop appends while start, soft reset and stop
     * clear or copy it.
     */
    private val liveAmps = ArrayList<Int>(256)
    private var audioRecord: AudioRecord? = null
    private var wavWriter: MonoWavWriter? = null
    internal var vadSession: LiveSileroVadEngine.Session? = null
    private var outputFile: File? = null

    /**
     * Filled by stop() for every take that had a recorder or file, whether kept or rejected, and
     * cleared by start().
     */
    @Volatile
    var lastCaptureMetrics: VoiceCaptureMetrics? = null
        private set
    private var captureJob: Job? = null
    private var progressJob: Job? = null
    /**
     * Incremented by every start and stop (start calls stop, so it rises by 2); loops and confirm
     * jobs capture the value and stop acting once it changes.
     */
    @Volatile private var captureGeneration = 0
    /**
     * Reset by a soft reset, so elapsed time, the max-duration cap and stop()'s duration all count
     * from the latest reset.
     */
    private var startedAt = 0L
    /**
     * Switches the loop from waiting for speech to waiting for its end: hold threshold, silence
     * timer, and a floor window that then takes only polls below the previous threshold.
     */
    private var hadSpeech = false
    internal var speechMsAccumulated = 0L
    internal var activeMode: VoiceInputMode? = null
    /**
     * Placeholder; start() always overwrites it from the override or the mode.
     */
    private var silenceDurationMs = 5_000L
    /**
     * 20th percentile of the floor window; 0 until at least 5 polls are collected.
     */
    internal var noiseFloorEst = 0
    /**
     * Median of the floor window; at NOISY_AMBIENT_EST or above the room counts as noisy.
     */
    internal var ambientEst = 0
    /**
     * Last threshold computed by the loop; buildMetrics and the logs read this single value rather
     * than each poll's own.
     */
    internal var speechThresholdUsed = SPEECH_AMPLITUDE_THRESHOLD
    /**
     * Set by the capture loop or a confirm job before stopRequested is raised; stop() prefers it
     * over its manualReason argument.
     */
    internal var pendingStopReason: RecordingStopReason? = null
    /**
     * Soft resets within the current start(); passed to the dead-mic policy to decide when to give
     * up.
     */
    private var softResetCount = 0
    /**
     * Only written to logs: "silero" when a VAD session opened, otherwise "amp".
     */
    internal var eotEngine = "amp"

    /**
     * Raised by stop() and by the loop's automatic stops; both loops exit on it.
     */
    internal val stopRequested = AtomicBoolean(false)
    /**
     * Raised from main-thread callbacks and the settings collector and consumed by compareAndSet
     * in the capture loop, so the AudioRecord is swapped only on the capture coroutine between
     * reads.
     */
    private val rerouteRequested = AtomicBoolean(false)
    /**
     * Serialises the loop's WAV write and ring push against the soft reset's writer swap and the
     * confirm snapshot copy.
     */
    private val captureMutex = Mutex()

    private var captureSampleRate = 16_000
    private var captureBufferSamples = 0
    /**
     * Id of the device preferred on the current AudioRecord; maybeRequestReroute compares against
     * it, so no reroute is requested when the preferred device is unchanged.
     */
    @Volatile private var lastPreferredDeviceId = NO_PREFERRED_DEVICE
    @Volatile internal var speechAboveAmbientMargin = MicVadSensitivity.Default.speechAboveAmbient
    @Volatile internal var speechAboveFloorMargin = MicVadSensitivity.Default.speechAboveFloor

    /**
     * Null when idle; start and soft reset publish elapsed 0, then the progress loop updates it
     * every 200 ms.
     */
    private val _recordingProgress = MutableStateFlow<RecordingProgress?>(null)
    val recordingProgress: StateFlow<RecordingProgress?> = _recordingProgress.asStateFlow()

    /**
     * No replay and one extra slot: an event emitted while nobody collects is dropped, but the
     * loop still ends because stopRequested is set alongside it.
     */
    internal val _recordingEvents = MutableSharedFlow<RecordingEvent>(extraBufferCapacity = 1)
    val recordingEvents: SharedFlow<RecordingEvent> = _recordingEvents.asSharedFlow()

    /**
     * Collectors and the device callback live as long as the singleton; the first two only refresh
     * the threshold margins, the others can only request a reroute.
     */
    init {
        scope.launch {
            appSettings.speechAboveAmbient.collect { v ->
                speechAboveAmbientMargin = v
                log.audio("recorder_sensitivity_ambient", "margin=$v")
            }
        }
        scope.launch {
            appSettings.speechAboveFloor.collect { v ->
                speechAboveFloorMargin = v
                log.audio("recorder_sensitivity_floor", "margin=$v")
            }
        }
        scope.launch {
            // A change of preferred input while recording may swap the capture device; when not
            // recording, maybeRequestReroute returns at once.
            appSettings.preferredAudioInput.collect {
                maybeRequestReroute()
            }
        }

        // Device add and remove callbacks run on the main looper and only set the reroute flag via
        // maybeRequestReroute.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.registerAudioDeviceCallback(
            object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                    maybeRequestReroute()
                }

                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                    maybeRequestReroute()
                }
            },
            Handler(Looper.getMainLooper()),
        )
    }

    fun activeMode(): VoiceInputMode? = activeMode

    /**
     * True from the AudioRecord's assignment in start() until stop() or the failure cleanup
     * releases it.
     */
    fun isRecording(): Boolean = audioRecord != null

    /**
     * Any running take is first stopped via stop(), whose returned file is not passed on here,
     * then every per-take estimate, timer and reason is reset before a new file is opened. On
     * failure the partial resources are released and the exception is rethrown; otherwise the
     * returned file is where audio is being written.
     */
    @SuppressLint("MissingPermission")
    fun start(mode: VoiceInputMode, silenceMsOverride: Long? = null): File {
        stop()
        // Second bump after stop()'s own, so anything captured from the previous take sees a
        // different value.
        captureGeneration++
        activeMode = mode
        // An explicit override wins over the mode's silence length.
        silenceDurationMs = silenceMsOverride ?: mode.silenceDurationMs
        synchronized(liveAmps) { liveAmps.clear() }
        noiseFloorEst = 0
        ambientEst = 0
        speechThresholdUsed = SPEECH_AMPLITUDE_THRESHOLD
        pendingStopReason = null
        lastCaptureMetrics = null
        stopRequested.set(false)
        softResetCount = 0
        eotEngine = "amp"

        val dir = File(context.cacheDir, "recordings").apply { mkdirs() }
        val out = File(dir, "${UUID.randomUUID()}.wav")
        outputFile = out

        val sampleRate = 16_000
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize reports errors as non-positive values, so these abort start() before
        // any resource is opened.
        if (minBuffer <= 0) {
            val e = IllegalStateException("AudioRecord minBuffer=$minBuffer")
            log.error(AppLogger.Area.AUDIO, "recorder_start_failed", e.message.orEmpty(), e)
            throw e
        }
        // minBuffer is in bytes and 16-bit samples take two, so half of it is a sample count,
        // raised to at least 2 048 samples (128 ms at 16 kHz); for example 1 280 bytes gives 640,
        // lifted to 2 048.
        val bufferSamples = maxOf(minBuffer / 2, 2048)
        captureSampleRate = sampleRate
        captureBufferSamples = bufferSamples

        try {
            // Opens SCO before the AudioRecord is built so an open SCO input can be chosen by
            // applyPreferredHeadset, which skips SCO inputs while the capture route is closed.
            prepareBluetoothHeadsetMic()
            val ar = buildAudioRecord(sampleRate, bufferSamples)
                ?: throw IllegalStateException("AudioRecord not initialized")
            applyPreferredHeadset(ar)

            audioRecord = ar
            wavWriter = MonoWavWriter(out, sampleRate)
            // A null session leaves speech detection on the amplitude test for this take.
            vadSession = sileroVadEngine.openSession(0.2f)
            eotEngine = if (vadSession != null) "silero" else "amp"
            startedAt = System.currentTimeMillis()
            hadSpeech = false
            speechMsAccumulated = 0L
            _recordingProgress.value = RecordingProgress(
                elapsedMs = 0L,
                nearMaxTime = false,
                mode = mode,
            )

            // Recording starts before both loops, and audio focus is taken only once they are
            // running; any throw up to the log goes to the cleanup below.
            ar.startRecording()
            startCaptureLoop(sampleRate, bufferSamples)
            startProgressLoop()
            appAudioFocus.acquire("recorder")
            log.audio(
                "recorder_start",
                "mode=$mode eot=$eotEngine source=${CAPTURE_SOURCE.logName} " +
                    "aboveAmbient=$speechAboveAmbientMargin aboveFloor=$speechAboveFloorMargin " +
                    "silenceMs=$silenceDurationMs " +
                    captureRouteLog() +
                    " path=${out.absolutePath}",
            )
            return out
        } catch (e: Exception) {
            log.error(AppLogger.Area.AUDIO, "recorder_start_failed", e.message.orEmpty(), e)
            cleanupCaptureResources()
            throw e
        }
    }

    /** @param manualReason used when no automatic stop reason was set. */
    fun stop(manualReason: RecordingStopReason = RecordingStopReason.Manual): File? {
        // Kept because the finally block clears activeMode, yet it decides whether the SCO route
        // is closed.
        val stoppingMode = activeMode
        stopRequested.set(true)
        // Makes in-flight confirm jobs and a still-running loop see a newer generation, so they
        // return without emitting a stop.
        captureGeneration++
        captureJob?.cancel()
        progressJob?.cancel()
        captureJob = null
        progressJob = null
        _recordingProgress.value = null

        val file = outputFile
        // A second stop(), or one after a failed start(), has nothing to release and returns null
        // with no metrics.
        if (audioRecord == null && file == null) return null

        // startedAt is never reset to 0 here, so this is time since the latest start or soft
        // reset.
        val durationMs = if (startedAt > 0L) System.currentTimeMillis() - startedAt else 0L
        val reason = pendingStopReason ?: manualReason
        // Taken before release, since the routed device is read from the live AudioRecord.
        val routeSnap = captureRouteSnapshot()

        runCatching { audioRecord?.stop() }
        // Closing the writer finalises the WAV file before its size is checked below.
        runCatching { wavWriter?.close() }
        wavWriter = null
        vadSession?.release()
        vadSession = null
        audioRecord?.release()
        audioRecord = null
        lastPreferredDeviceId = NO_PREFERRED_DEVICE
        rerouteRequested.set(false)

        try {
            val resultFile = try {
                // All four checks must hold; for example a 350 ms take is rejected even if the
                // file exceeds 2 048 bytes.
                val accepted = file != null &&
                    file.exists() &&
                    file.length() >= MIN_FILE_BYTES &&
                    durationMs >= MIN_DURATION_MS

                // Metrics are built for rejected takes too, so lastCaptureMetrics still describes
                // why a take was dropped.
                lastCaptureMetrics = buildMetrics(reason, durationMs, routeSnap)
                if (accepted) {
                    file!!
                    log.audio(
                        "recorder_stop_ok",
                        "durationMs=$durationMs size=${file.length()} " +
                            "hadSpeech=$hadSpeech speechMs=$speechMsAccumulated floor=$noiseFloorEst " +
                            "thr=$speechThresholdUsed eot=$eotEngine reason=$reason ${routeSnap.routeLog()} path=${file.absolutePath}",
                    )
                    file
                } else {
                    log.audio(
                        "recorder_stop_rejected",
                        "durationMs=$durationMs hadSpeech=$hadSpeech speechMs=$speechMsAccumulated " +
                            "fileExists=${file?.exists()} size=${file?.length() ?: 0} ${routeSnap.routeLog()}",
                    )
                    // Rejected files are removed so the recordings folder keeps only accepted
                    // takes.
                    file?.delete()
                    null
                }
            } catch (e: Exception) {
                log.error(AppLogger.Area.AUDIO, "recorder_stop_failed", e.message.orEmpty(), e)
                file?.delete()
                null
            }

            return resultFile
        } finally {
            outputFile = null
            activeMode = null
            pendingStopReason = null
            appAudioFocus.release("recorder")
            // HandsFree keeps the SCO route open across takes; releaseBluetoothMicRoute closes it
            // later.
            if (stoppingMode != VoiceInputMode.HandsFree) {
                bluetoothScoCapture.close()
            }
        }
    }

    /** Closes the Bluetooth SCO capture route. */
    fun releaseBluetoothMicRoute() {
        // Lets callers close the route that a HandsFree stop leaves open.
        bluetoothScoCapture.close()
    }

    /**
     * Used when start() fails: unlike stop() it builds no metrics and always deletes the partial
     * file and closes the SCO route.
     */
    private fun cleanupCaptureResources() {
        runCatching { wavWriter?.close() }
        wavWriter = null
        vadSession?.release()
        vadSession = null
        runCatching { audioRecord?.release() }
        audioRecord = null
        outputFile?.delete()
        outputFile = null
        bluetoothScoCapture.close()
    }

    /**
     * Copies the peaks under the lock so the loop can keep appending, then reports percentiles and
     * the share of polls at or above the last threshold; for example 3 of 10 polls at or above it
     * gives 30.0.
     */
    private fun buildMetrics(
        reason: RecordingStopReason,
        durationMs: Long,
        route: CaptureRouteSnapshot,
    ): VoiceCaptureMetrics {
        val amps = synchronized(liveAmps) { ArrayList(liveAmps) }
        val sorted = amps.sorted()
        val thr = speechThresholdUsed.coerceAtLeast(1)
        val above = if (amps.isEmpty()) 0.0 else {
            100.0 * amps.count { it >= thr }.toDouble() / amps.size.toDouble()
        }
        return VoiceCaptureMetrics(
            stopReason = reason,
            voiceMode = activeMode,
            silenceMsSetting = silenceDurationMs,
            durationMs = durationMs,
            speechAmpThreshold = speechThresholdUsed,
            noiseFloorEst = noiseFloorEst,
            liveAmpP10 = percentile(sorted, 10),
            liveAmpP50 = percentile(sorted, 50),
            liveAmpP90 = percentile(sorted, 90),
            livePctGeThreshold = above,
            hadSpeech = hadSpeech,
            speechMsAccumulated = speechMsAccumulated,
            micRouted = route.micRouted,
            headsetOut = route.headsetOut,
        )
    }

    /**
     * Nearest-rank by truncated index: with 10 values, p90 gives index 9*90/100 = 8 and p10 gives
     * 0; an empty list yields 0.
     */
    private fun percentile(sorted: List<Int>, p: Int): Int {
        if (sorted.isEmpty()) return 0
        val idx = ((sorted.size - 1) * p / 100).coerceIn(0, sorted.lastIndex)
        return sorted[idx]
    }

    /**
     * Runs on Dispatchers.Default until the recorder is gone or a stop is requested. lastDingAt
     * starts at startedAt, so the first background ding comes about 30 s in; lastWarningAt starts
     * at 0, so the warning ding fires on the first poll past 225 s and then every 5 s.
     */
    private fun startProgressLoop() {
        progressJob = scope.launch {
            var lastDingAt = startedAt
            var lastWarningAt = 0L
            while (isActive && audioRecord != null && !stopRequested.get()) {
                delay(POLL_INTERVAL_MS)
                val elapsed = System.currentTimeMillis() - startedAt
                val near = elapsed >= MAX_DURATION_MS - MAX_TIME_WARNING_MS
                _recordingProgress.value = RecordingProgress(
                    elapsedMs = elapsed,
                    nearMaxTime = near,
                    mode = activeMode,
                )
                val now = System.currentTimeMillis()
                if (near) {
                    if (now - lastWarningAt >= WARNING_DING_INTERVAL_MS) {
                        dingPlayer.playLightDing()
                        lastWarningAt = now
                    }
                } else if (now - lastDingAt >= BACKGROUND_DING_INTERVAL_MS) {
                    dingPlayer.playLightDing()
                    lastDingAt = now
                }
            }
        }
    }

    /**
     * Captures loop-local state: a ring of the last 3 s, the floor window, two silence timers and
     * the Sherpa extend state, the last three shared with the confirm jobs through atomics. The
     * loop reads a chunk, writes it to WAV and the ring, feeds the VAD, then runs one decision
     * step per 3 200 samples of accumulated audio.
     */
    @SuppressLint("MissingPermission")
    private fun startCaptureLoop(sampleRate: Int, bufferSamples: Int) {
        val ringSize = sampleRate * SHERPA_CONFIRM_SECONDS
        val ring = PcmRingBuffer(ringSize)
        val floorWindow = ArrayList<Int>(FLOOR_WINDOW_SAMPLES)
        val pcmBuffer = ShortArray(bufferSamples)
        val floatBuf = FloatArray(bufferSamples)
        // AtomicReference because confirm jobs on another coroutine clear the silence timer to
        // extend capture.
        val silenceStartedAtMs = AtomicReference<Long?>(null)
        val noSpeechStartedAtMs = AtomicReference<Long?>(null)
        var aboveThrStreak = 0
        var pollPeak = 0
        var pollSamples = 0
        val lastConfirmText = AtomicReference<String?>(null)
        val sherpaExtends = AtomicInteger(0)
        val sherpaConfirmInFlight = AtomicBoolean(false)
        // 16 000 * 200 / 1000 = 3 200 samples per poll, at least 1.
        val pollSampleTarget = (sampleRate * POLL_INTERVAL_MS / 1000).toInt().coerceAtLeast(1)
        var recentSpeechPolls = 0
        // Fixed for this loop; compared on every iteration and in each confirm job.
        val loopGeneration = captureGeneration

        captureJob = scope.launch(Dispatchers.IO) {
            // Raises the priority of the pooled IO thread that runs this coroutine.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            // Read once, so a session released by stop() is not re-read mid-loop.
            val session = vadSession
            val useSilero = session != null
            var captureFailure: String? = null

            while (isActive && !stopRequested.get() && loopGeneration == captureGeneration) {
                // The swap happens only here, between reads, never during one.
                if (rerouteRequested.compareAndSet(true, false)) {
                    recreateCapture(sampleRate, bufferSamples)
                }
                // stop() nulls the field, so the loop ends at its next iteration.
                val ar = audioRecord ?: break
                val read = ar.read(pcmBuffer, 0, pcmBuffer.size)
                // Dead-object and invalid-operation codes end the loop and are reported as
                // DeadMic; zero and other non-positive results are simply retried.
                if (read <= 0) {
                    if (read == AudioRecord.ERROR_DEAD_OBJECT || read == AudioRecord.ERROR_INVALID_OPERATION) {
                        log.audio("recorder_read_error", "code=$read")
                        captureFailure = "read_error code=$read"
                        break
                    }
                    continue
                }
                // Floats scaled to [-1, 1) feed the VAD and the ring; pollPeak keeps the largest
                // absolute sample since the last poll was taken.
                for (i in 0 until read) {
                    floatBuf[i] = pcmBuffer[i].toFloat() / 32768f
                    val a = abs(pcmBuffer[i].toInt())
                    if (a > pollPeak) pollPeak = a
                }
                pollSamples += read

                // The generation check inside the lock skips writing once a later start or stop
                // has bumped the counter, and the false result ends the loop.
                val wrote = captureMutex.withLock {
                    if (loopGeneration != captureGeneration) return@withLock false
                    try {
                        wavWriter?.writePcm16Le(pcmBuffer, read)
                    } catch (e: IOException) {
                        log.error(AppLogger.Area.AUDIO, "recorder_write_failed", e.message.orEmpty(), e)
                        // A write failure ends the loop and is reported as DeadMic after it exits.
                        captureFailure = "write_failed"
                        return@withLock false
                    }
                    // The ring gets the same chunk as floats so a confirm snapshot matches what
                    // was written.
                    ring.push(floatBuf, 0, read)
                    true
                }
                if (!wrote) break
                if (useSilero) {
                    session!!.accept(floatBuf, 0, read)
                }
                // A read can fill less than one poll or more; every full 3 200 samples of the
                // running count yields one decision step.
                while (pollSamples >= pollSampleTarget) {
                    val amplitude = pollPeak
                    pollPeak = 0
                    pollSamples -= pollSampleTarget
                    synchronized(liveAmps) { liveAmps.add(amplitude) }
                    val prevThr = speechThresholdUsed.coerceAtLeast(SPEECH_AMPLITUDE_THRESHOLD)
                    // Before speech every poll shapes the floor; after it only polls under the
                    // previous threshold do, so loud speech does not raise the floor.
                    if (!hadSpeech || amplitude < prevThr) {
                        floorWindow.add(amplitude)
                        if (floorWindow.size > FLOOR_WINDOW_SAMPLES) floorWindow.removeAt(0)
                    }
                    // Needs at least 5 polls (1 s); until then both estimates stay 0 and the
                    // threshold rests on the margins and the 1 200 floor.
                    if (floorWindow.size >= 5) {
                        val sorted = floorWindow.sorted()
                        // Index is size*20/100: with 40 polls the floor is sorted[8] and the
                        // ambient sorted[20].
                        noiseFloorEst = sorted[(sorted.size * 20 / 100).coerceAtMost(sorted.lastIndex)]
                        ambientEst = sorted[(sorted.size * 50 / 100).coerceAtMost(sorted.lastIndex)]
                    }
                    val ambientHeadroom = if (ambientEst >= NOISY_AMBIENT_EST) {
                        speechAboveAmbientMargin + NOISY_AMBIENT_EXTRA_MARGIN
                    } else {
                        speechAboveAmbientMargin
                    }
                    // Highest of three bounds; for example floor 600 plus a floor margin of 900
                    // gives 1 500, ambient 1 000 plus an ambient margin of 700 gives 1 700, so the
                    // threshold is 1 700.
                    val noiseThr = maxOf(
                        SPEECH_AMPLITUDE_THRESHOLD,
                        maxOf(noiseFloorEst + speechAboveFloorMargin, ambientEst + ambientHeadroom),
                    )
                    val thr = noiseThr
                    val holdThr = if (hadSpeech) {
                        maxOf(MIN_HOLD_AMPLITUDE, thr * HOLD_THR_NUMERATOR / HOLD_THR_DENOMINATOR)
                    } else {
                        thr
                    }
                    speechThresholdUsed = thr
                    val elapsed = System.currentTimeMillis() - startedAt

                    // Checked before the speech gate, so the cap applies even during the first 300
                    // ms after a reset.
                    if (elapsed >= MAX_DURATION_MS) {
                        log.audio("recorder_max_duration", "elapsedMs=$elapsed hadSpeech=$hadSpeech mode=$activeMode eot=$eotEngine")
                        // A null mode means stop() already ran; the coroutine ends without
                        // emitting anything.
                        val mode = activeMode ?: return@launch
                        // A soft-reset mode with no speech either gives up as DeadMic or starts a
                        // fresh file and timer instead of stopping.
                        if (!hadSpeech && EmptySoftResetPolicy.useSoftReset(mode)) {
                            if (EmptySoftResetPolicy.shouldAbandonDeadMic(amplitude, softResetCount)) {
                                log.audio("recorder_empty_dead_mic", "detail=max_duration_idle n=$softResetCount amp=$amplitude")
                                pendingStopReason = RecordingStopReason.DeadMic
                                _recordingEvents.emit(
                                    RecordingEvent(reason = RecordingStopReason.DeadMic, mode = mode),
                                )
                                stopRequested.set(true)
                                break
                            }
                            softResetEmptyListen(
                                sampleRate = sampleRate,
                                silenceStartedAtMs = silenceStartedAtMs,
                                noSpeechStartedAtMs = noSpeechStartedAtMs,
                                lastConfirmText = lastConfirmText,
                                sherpaExtends = sherpaExtends,
                                sherpaConfirmInFlight = sherpaConfirmInFlight,
                                detail = "max_duration_idle",
                                amplitudeNow = amplitude,
                            )
                            aboveThrStreak = 0
                            recentSpeechPolls = 0
                            continue
                        }
                        // The cap counts as Empty when nothing was said, else as MaxDuration.
                        pendingStopReason = if (!hadSpeech) {
                            RecordingStopReason.Empty
                        } else {
                            RecordingStopReason.MaxDuration
                        }
                        _recordingEvents.emit(
                            RecordingEvent(
                                reason = pendingStopReason!!,
                                mode = mode,
                            ),
                        )
                        stopRequested.set(true)
                        break
                    }

                    if (elapsed < SPEECH_DETECT_START_MS) continue
                    // Silero's flag when a session exists; otherwise the amplitude against
                    // holdThr, which equals thr until speech has been heard.
                    val isSpeech = if (useSilero) {
                        session!!.speechDetected
                    } else {
                        amplitude >= holdThr
                    }
                    // Updated on every poll, before the speech and silence branches.
                    if (isSpeech) recentSpeechPolls = RECENT_SPEECH_POLLS
                    else if (recentSpeechPolls > 0) recentSpeechPolls--

                    if (isSpeech) {
                        // Counts consecutive speech polls; any non-speech poll resets it.
                        aboveThrStreak++
                        speechMsAccumulated += POLL_INTERVAL_MS
                        // One speech poll already reaches 200 ms, so hadSpeech is set on the first
                        // one.
                        if (speechMsAccumulated >= MIN_SPEECH_MS) {
                            hadSpeech = true
                        }
                        // With hadSpeech already set, timers are cleared only after
                        // SPEECH_HOLD_POLLS consecutive speech polls.
                        val clearSilence = when {
                            !hadSpeech -> true
                            else -> aboveThrStreak >= SPEECH_HOLD_POLLS
                        }
                        if (clearSilence) {
                            silenceStartedAtMs.set(null)
                            noSpeechStartedAtMs.set(null)
                        }
                    } else {
                        // Non-speech breaks the streak; after speech it drives the silence timer,
                        // before speech the empty timer.
                        aboveThrStreak = 0
                        if (hadSpeech) {
                            // With Silero in a noisy room the wait grows by 1 000 ms, for example
                            // 5 000 to 6 000.
                            val effectiveSilenceMs = if (useSilero && ambientEst >= NOISY_AMBIENT_EST) {
                                silenceDurationMs + NOISY_SILENCE_EXTRA_MS
                            } else {
                                silenceDurationMs
                            }
                            // Starts at the first non-speech poll after speech and stays set until
                            // cleared by speech or a confirm job.
                            val silStart = silenceStartedAtMs.get()
                                ?: System.currentTimeMillis().also { silenceStartedAtMs.set(it) }
                            if (System.currentTimeMillis() - silStart >= effectiveSilenceMs) {
                                // Only one confirm job runs at a time; while one is in flight
                                // later silent polls just wait.
                                if (!sherpaConfirmInFlight.compareAndSet(false, true)) continue
                                // Copied under the lock so the ring is not pushed to mid-copy.
                                val snapshot = captureMutex.withLock {
                                    ring.copyTrailing(sampleRate * SHERPA_CONFIRM_SECONDS)
                                }
                                // Values captured at this poll so the job evaluates the moment the
                                // silence window closed.
                                val confirmAmp = amplitude
                                val confirmThr = holdThr
                                val confirmFloor = noiseFloorEst
                                val confirmExtends = sherpaExtends.get()
                                val confirmLast = lastConfirmText.get()
                                val confirmElapsed = elapsed
                                val confirmSilenceSetting = effectiveSilenceMs
                                // Launched on the shared scope rather than inside the capture job,
                                // so it can outlive the loop; the generation check guards its
                                // stop.
                                scope.launch(Dispatchers.Default) {
                                    try {
                                        val decision = evaluateSherpaConfirm(
                                            trailing = snapshot,
                                            sampleRate = sampleRate,
                                            amplitude = confirmAmp,
                                            holdThr = confirmThr,
                                            noiseFloor = confirmFloor,
                                            lastConfirmText = confirmLast,
                                            sherpaExtends = confirmExtends,
                                        )
                                        // Stored even when the take has moved on; the next soft
                                        // reset or start clears them.
                                        lastConfirmText.set(decision.newConfirmText)
                                        sherpaExtends.set(decision.extends)
                                        log.audio(
                                            "recorder_sherpa_confirm",
                                            "commit=${decision.commit} n=${decision.extends} detail=${decision.detail} " +
                                                "elapsedMs=$confirmElapsed silenceMs=$confirmSilenceSetting eot=$eotEngine",
                                        )
                                        if (decision.commit) {
                                            // A newer take or a stop() since launch drops the
                                            // commit without touching the reason or the flow.
                                            if (loopGeneration != captureGeneration) return@launch
                                            val mode = activeMode ?: return@launch
                                            pendingStopReason = RecordingStopReason.Silence
                                            _recordingEvents.emit(
                                                RecordingEvent(reason = RecordingStopReason.Silence, mode = mode),
                                            )
                                            stopRequested.set(true)
                                        } else {
                                            // Extend capture: restart the silence window.
                                            silenceStartedAtMs.set(null)
                                        }
                                    } finally {
                                        // Cleared on every outcome, including exceptions, so the
                                        // next silent poll can launch another confirm.
                                        sherpaConfirmInFlight.set(false)
                                    }
                                }
                                continue
                            }
                        } else if (elapsed >= EMPTY_DETECT_START_MS) {
                            // Starts at the first eligible non-speech poll; an Empty decision
                            // needs silenceDurationMs more.
                            val noSpeechStart = noSpeechStartedAtMs.get()
                                ?: System.currentTimeMillis().also { noSpeechStartedAtMs.set(it) }
                            if (System.currentTimeMillis() - noSpeechStart >= silenceDurationMs) {
                                val mode = activeMode ?: return@launch
                                // When the policy defers, the empty timer restarts instead of
                                // resetting or stopping.
                                if (EmptySoftResetPolicy.useSoftReset(mode) &&
                                    EmptySoftResetPolicy.shouldDeferSoftReset(
                                        isSpeechNow = false,
                                        recentSpeechHint = recentSpeechPolls > 0,
                                    )
                                ) {
                                    noSpeechStartedAtMs.set(null)
                                    log.audio(
                                        "recorder_empty_soft_reset_deferred",
                                        "elapsedMs=$elapsed speechMs=$speechMsAccumulated recentPolls=$recentSpeechPolls " +
                                            "amp=$amplitude eot=$eotEngine",
                                    )
                                    continue
                                }
                                // Soft-reset modes give up as DeadMic once the policy says so;
                                // otherwise they start a fresh take in place.
                                if (EmptySoftResetPolicy.useSoftReset(mode)) {
                                    if (EmptySoftResetPolicy.shouldAbandonDeadMic(amplitude, softResetCount)) {
                                        log.audio(
                                            "recorder_empty_dead_mic",
                                            "detail=empty n=$softResetCount amp=$amplitude eot=$eotEngine",
                                        )
                                        pendingStopReason = RecordingStopReason.DeadMic
                                        _recordingEvents.emit(
                                            RecordingEvent(reason = RecordingStopReason.DeadMic, mode = mode),
                                        )
                                        stopRequested.set(true)
                                        break
                                    }
                                    softResetEmptyListen(
                                        sampleRate = sampleRate,
                                        silenceStartedAtMs = silenceStartedAtMs,
                                        noSpeechStartedAtMs = noSpeechStartedAtMs,
                                        lastConfirmText = lastConfirmText,
                                        sherpaExtends = sherpaExtends,
                                        sherpaConfirmInFlight = sherpaConfirmInFlight,
                                        detail = "empty",
                                        amplitudeNow = amplitude,
                                    )
                                    aboveThrStreak = 0
                                    recentSpeechPolls = 0
                                    continue
                                }
                                // Modes without soft reset end here with Empty.
                                log.audio(
                                    "recorder_empty_no_speech",
                                    "elapsedMs=$elapsed speechMs=$speechMsAccumulated amp=$amplitude " +
                                        "floor=$noiseFloorEst ambient=$ambientEst thr=$speechThresholdUsed " +
                                        "mode=$mode eot=$eotEngine",
                                )
                                pendingStopReason = RecordingStopReason.Empty
                                _recordingEvents.emit(RecordingEvent(reason = RecordingStopReason.Empty, mode = mode))
                                stopRequested.set(true)
                                break
                            }
                        }
                    }
                }
            }
            // Reported only after the loop, so a failure during a stop or a newer take is ignored.
            captureFailure?.let { detail ->
                reportCaptureFailure(loopGeneration, detail)
            }
        }
    }

    /**
     * Ignored when a stop was already requested or the take changed; otherwise ends the take as
     * DeadMic like any automatic stop.
     */
    private suspend fun reportCaptureFailure(generation: Int, detail: String) {
        if (stopRequested.get() || generation != captureGeneration) return
        val mode = activeMode ?: return
        log.audio("recorder_capture_failed", "detail=$detail mode=$mode eot=$eotEngine")
        pendingStopReason = RecordingStopReason.DeadMic
        _recordingEvents.emit(RecordingEvent(reason = RecordingStopReason.DeadMic, mode = mode))
        stopRequested.set(true)
    }

    /** Discards the current take and restarts listening on a fresh WAV file without stopping capture. */
    private suspend fun softResetEmptyListen(
        sampleRate: Int,
        silenceStartedAtMs: AtomicReference<Long?>,
        noSpeechStartedAtMs: AtomicReference<Long?>,
        lastConfirmText: AtomicReference<String?>,
        sherpaExtends: AtomicInteger,
        sherpaConfirmInFlight: AtomicBoolean,
        detail: String,
        amplitudeNow: Int,
    ) {
        // Duration of the discarded take, logged only.
        val elapsedBefore = if (startedAt > 0L) System.currentTimeMillis() - startedAt else 0L
        // Grows across soft resets within one start() and feeds the dead-mic decision.
        softResetCount++

        captureMutex.withLock {
            // Swapped under the lock so the capture loop's next write goes to the new file and
            // never to the closed writer.
            val oldFile = outputFile
            runCatching { wavWriter?.close() }
            wavWriter = null
            oldFile?.delete()
            val dir = File(context.cacheDir, "recordings").apply { mkdirs() }
            val newFile = File(dir, "${UUID.randomUUID()}.wav")
            outputFile = newFile
            wavWriter = MonoWavWriter(newFile, sampleRate)
        }

        // The floor estimates and window are kept, so the threshold carries over the room's level
        // from the discarded take.
        hadSpeech = false
        speechMsAccumulated = 0L
        startedAt = System.currentTimeMillis()
        synchronized(liveAmps) { liveAmps.clear() }
        pendingStopReason = null
        silenceStartedAtMs.set(null)
        noSpeechStartedAtMs.set(null)
        lastConfirmText.set(null)
        sherpaExtends.set(0)
        // Cleared so a new confirm may start even if an older job is still finishing.
        sherpaConfirmInFlight.set(false)
        _recordingProgress.value = RecordingProgress(
            elapsedMs = 0L,
            nearMaxTime = false,
            mode = activeMode,
        )

        log.audio(
            "recorder_empty_soft_reset",
            "detail=$detail n=$softResetCount prevElapsedMs=$elapsedBefore amp=$amplitudeNow " +
                "floor=$noiseFloorEst ambient=$ambientEst thr=$speechThresholdUsed mode=$activeMode " +
                "eot=$eotEngine ${captureRouteLog()} path=${outputFile?.name}",
        )
    }

    private fun captureRouteLog(): String = captureRouteSnapshot().routeLog()

    /**
     * Names the routed input by type and product name, with whitespace turned to underscores and
     * cut to 40 characters; for example "My Headset" over SCO gives "bt_sco:My_Headset", and a
     * blank name gives just the type.
     */
    private fun captureRouteSnapshot(): CaptureRouteSnapshot {
        val ar = audioRecord
        val routed = ar?.routedDevice
        val micRouted = when {
            routed == null -> "none"
            else -> {
                val typeName = routedTypeName(routed.type)
                val product = routed.productName?.toString()
                    ?.replace(Regex("\\s+"), "_")
                    ?.take(40)
                    ?.takeIf { it.isNotBlank() }
                if (product != null) "$typeName:$product" else typeName
            }
        }
        return CaptureRouteSnapshot(
            micRouted = micRouted,
            headsetOut = hasHeadsetOutput(),
        )
    }

    /**
     * Unlisted types keep their numeric code in the log.
     */
    private fun routedTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bt_sco"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble_headset"
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "usb"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "builtin"
        else -> "other:$type"
    }

    /**
     * True if any output is one of the listed headset or Bluetooth types; this gates automatic
     * headset input choice and feeds the SCO policy.
     */
    private fun hasHeadsetOutput(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            when (it.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
                else -> false
            }
        }
    }

    /**
     * Types accepted as headset microphones by the automatic input choice.
     */
    private fun isHeadsetInputType(type: Int): Boolean = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE -> true
        else -> false
    }

    /** Lower = preferred when several headset inputs exist. */
    private fun headsetInputRank(type: Int): Int = when (type) {
        // Only types that passed isHeadsetInputType reach this, so the fallback rank is not
        // reached from preferredAutoHeadsetInput.
        AudioDeviceInfo.TYPE_BLE_HEADSET -> 0
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 1
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> 2
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> 3
        else -> 9
    }

    /**
     * Returns null when no headset output exists; SCO inputs count only while the SCO capture
     * route is open, and ties in rank keep the first device listed.
     */
    private fun preferredAutoHeadsetInput(): AudioDeviceInfo? {
        if (!hasHeadsetOutput()) return null
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { info ->
                isHeadsetInputType(info.type) &&
                    (info.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO || bluetoothScoCapture.isOpen)
            }
            .minByOrNull { headsetInputRank(it.type) }
    }

    /**
     * BluetoothScoPolicy decides from the user's pick, the available inputs and headset output
     * whether to open SCO. The device used is the user's pick if it is SCO, else the first SCO
     * input, else nothing is opened; runBlocking holds the calling thread until open returns.
     */
    private fun prepareBluetoothHeadsetMic() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        val user = audioIoRouter.resolveInputDevice()
        val autoRoute = audioIoRouter.isInputAutomatic()
        if (!BluetoothScoPolicy.shouldOpen(
                automatic = autoRoute,
                selectedInputType = user?.type,
                inputTypes = inputs.map { it.type },
                bluetoothOutputConnected = hasHeadsetOutput(),
            )
        ) {
            log.audio("recorder_sco", "state=skipped detail=route_policy")
            return
        }
        val sco = user?.takeIf { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            ?: inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            ?: return
        runBlocking(Dispatchers.IO) {
            bluetoothScoCapture.open(sco)
        }
    }

    /**
     * The user's explicit input wins; otherwise the automatic headset choice, or null.
     */
    private fun preferredCaptureInput(): AudioDeviceInfo? =
        audioIoRouter.resolveInputDevice() ?: preferredAutoHeadsetInput()

    /**
     * The buffer size is passed in bytes, two per 16-bit sample; an AudioRecord that fails to
     * initialise is released at once and null returned.
     */
    @SuppressLint("MissingPermission")
    private fun buildAudioRecord(sampleRate: Int, bufferSamples: Int): AudioRecord? {
        val ar = AudioRecord(
            CAPTURE_SOURCE.audioSource,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSamples * 2,
        )
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            return null
        }
        return ar
    }

    /** Prefers the user's input pick, else the best-ranked headset input. */
    private fun applyPreferredHeadset(ar: AudioRecord) {
        // The chosen id is stored before applying, so maybeRequestReroute compares against what
        // this record was asked to use.
        val user = audioIoRouter.resolveInputDevice()
        val preferred = user ?: preferredAutoHeadsetInput()
        lastPreferredDeviceId = preferred?.id ?: NO_PREFERRED_DEVICE
        if (preferred == null) {
            // Clearing the preference lets the system pick the input.
            ar.preferredDevice = null
            if (CAPTURE_SOURCE == CaptureAudioSource.VoiceRecognition) {
                log.audio("recorder_prefer_headset", "skipped=voice_recognition")
            } else if (hasHeadsetOutput()) {
                log.audio("recorder_prefer_headset", "skipped=bt_sco_unopened")
            }
            return
        }
        // The boolean result is only logged.
        val ok = ar.setPreferredDevice(preferred)
        log.audio(
            "recorder_prefer_headset",
            "ok=$ok user=${user != null} type=${routedTypeName(preferred.type)} " +
                "product=${preferred.productName?.toString()?.replace(Regex("\\s+"), "_")?.take(40)}",
        )
    }

    /**
     * Only raises the flag; the capture loop rebuilds the AudioRecord. lastPreferredDeviceId
     * changes only once the rebuild applies a device, so repeated calls before that keep the flag
     * set.
     */
    internal fun maybeRequestReroute() {
        if (audioRecord == null) return
        val preferred = preferredCaptureInput()
        val preferredId = preferred?.id ?: NO_PREFERRED_DEVICE
        if (preferredId == lastPreferredDeviceId) return
        rerouteRequested.set(true)
    }

    /**
     * Runs on the capture coroutine; if the new record fails to initialise the old one stays in
     * use. The new one starts before the old one is stopped and released.
     */
    private fun recreateCapture(sampleRate: Int, bufferSamples: Int) {
        val next = buildAudioRecord(sampleRate, bufferSamples) ?: return
        applyPreferredHeadset(next)
        val old = audioRecord
        audioRecord = next
        runCatching { next.startRecording() }
        runCatching { old?.stop() }
        runCatching { old?.release() }
        log.audio("recorder_reroute", captureRouteLog())
    }

    /** Second-pass STT on trailing buffer; extend capture when speech extends past VAD stop. */
    internal suspend fun evaluateSherpaConfirm(
        trailing: FloatArray,
        sampleRate: Int,
        amplitude: Int,
        holdThr: Int,
        noiseFloor: Int,
        lastConfirmText: String?,
        sherpaExtends: Int,
    ): ConfirmDecision {
        // Once the extend budget is used, the take commits without transcription.
        if (sherpaExtends >= MAX_SHERPA_EXTENDS) {
            return ConfirmDecision(commit = true, extends = sherpaExtends, newConfirmText = lastConfirmText, detail = "max_extends")
        }
        // A failing settings read falls back to "en".
        val lang = runCatching { appSettings.getGuideLanguage().code }.getOrDefault("en")
        // Without a ready pack no transcription can run, so the take commits.
        val packResult = shortSttPackManager.requireReadyPack(lang)
        if (packResult !is PackEnsureResult.Ready) {
            return ConfirmDecision(commit = true, extends = sherpaExtends, newConfirmText = lastConfirmText, detail = "no_sherpa_pack")
        }
        // Less than half a second of trailing audio (8 000 samples at 16 kHz) commits without
        // transcription.
        if (trailing.size < sampleRate / 2) {
            return ConfirmDecision(commit = true, extends = sherpaExtends, newConfirmText = lastConfirmText, detail = "ring_too_short")
        }
        // For example floor 300 gives max(1 100, 900) = 1 100, so a poll peak of 1 500 commits at
        // once as impulse energy.
        val nearFloorCeil = maxOf(noiseFloor + CONFIRM_NEAR_FLOOR_MARGIN, 900)
        if (amplitude > nearFloorCeil) {
            return ConfirmDecision(
                commit = true,
                extends = sherpaExtends,
                newConfirmText = lastConfirmText,
                detail = "impulse_energy amp=$amplitude floor=$noiseFloor ceil=$nearFloorCeil",
            )
        }
        val pack = packResult.pack
        // A null transcript becomes an empty string before annotations are stripped and the policy
        // decides.
        val text = sherpaEngine.transcribePcm(trailing, sampleRate, pack, lang).orEmpty()
        val cleaned = TranscriptionValidator.stripNonSpeechAnnotations(text)
        val snr = SherpaConfirmPolicy.decide(
            amplitude = amplitude,
            noiseFloor = noiseFloor,
            holdThr = holdThr,
            sherpaExtends = sherpaExtends,
            maxExtends = MAX_SHERPA_EXTENDS,
            nearFloorMargin = CONFIRM_NEAR_FLOOR_MARGIN,
            minHoldAmplitude = MIN_HOLD_AMPLITUDE,
            lastConfirmText = lastConfirmText,
            cleanedTranscript = cleaned,
        )
        return ConfirmDecision(commit = snr.commit, extends = snr.extends, newConfirmText = snr.newConfirmText, detail = snr.detail)
    }

    /**
     * commit ends the take as Silence; extends and newConfirmText are written back into the loop's
     * atomics for the next pass; detail is only logged.
     */
    internal data class ConfirmDecision(
        val commit: Boolean,
        val extends: Int,
        val newConfirmText: String?,
        val detail: String,
    )
}
