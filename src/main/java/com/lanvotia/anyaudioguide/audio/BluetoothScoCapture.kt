/*
 * Routes audio capture through a Bluetooth SCO device by switching the audio mode to
 * in-communication and selecting that device, then waiting up to a timeout for the platform to
 * confirm the route. On Android S and later it uses the communication-device API with a change
 * listener; earlier versions start SCO and poll isBluetoothScoOn. The mode in effect before
 * opening is saved and put back when the route is closed or fails to open. open and close are
 * synchronized on the instance, while the volatile flag lets isOpen be read without the lock.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Opens a Bluetooth SCO route to the selected device for capture and restores the
 * previous audio mode when the route is closed or fails to open.
 */
@Singleton
class BluetoothScoCapture @Inject constructor(
    @ApplicationContext context: Context,
    private val log: AppLogger,
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile
    private var open = false
    /**
     * Written by each open attempt that passes the type check, and read back by restoreMode.
     */
    private var previousMode = AudioManager.MODE_NORMAL

    val isOpen: Boolean get() = open

    @Synchronized
    fun open(device: AudioDeviceInfo, timeoutMs: Long = OPEN_TIMEOUT_MS): Boolean {
        // A repeat call returns early so previousMode is not overwritten with
        // MODE_IN_COMMUNICATION, which would make close restore the wrong mode.
        if (open) {
            log.audio("recorder_sco", "state=opened detail=already_open")
            return true
        }
        // Any non-SCO device is rejected before the mode is touched.
        if (device.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            log.audio("recorder_sco", "state=skipped detail=not_sco type=${device.type}")
            return false
        }

        previousMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // An exception from either path is logged and counted as a failed connection, so the
        // cleanup below still runs.
        val connected = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                openCommunicationDevice(device, timeoutMs)
            } else {
                openLegacySco(timeoutMs)
            }
        }.getOrElse { throwable ->
            log.audio(
                "recorder_sco",
                "state=skipped detail=${throwable.javaClass.simpleName}:" +
                    "${throwable.message.orEmpty().take(80)}",
            )
            false
        }
        open = connected
        // A failed or thrown open still undoes any partly started SCO link or set communication
        // device, then restores the saved mode.
        if (!connected) {
            closePlatformRoute()
            restoreMode()
            log.audio("recorder_sco", "state=timeout timeoutMs=$timeoutMs")
        } else {
            log.audio(
                "recorder_sco",
                "state=opened type=${device.type} product=${device.productName.toString().take(40)}",
            )
        }
        return connected
    }

    @Synchronized
    fun close() {
        // With nothing open, close leaves the mode alone instead of applying a stale previousMode.
        if (!open) return
        closePlatformRoute()
        open = false
        restoreMode()
        log.audio("recorder_sco", "state=closed")
    }

    private fun closePlatformRoute() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.stopBluetoothSco()
            }
        }.onFailure { throwable ->
            log.audio(
                "recorder_sco",
                "state=close_failed detail=${throwable.javaClass.simpleName}:" +
                    "${throwable.message.orEmpty().take(80)}",
            )
        }
    }

    private fun restoreMode() {
        runCatching { audioManager.mode = previousMode }
    }

    private fun openCommunicationDevice(device: AudioDeviceInfo, timeoutMs: Long): Boolean {
        // Prefers the exact device by id and otherwise takes any SCO communication device; if
        // neither is listed, the open fails.
        val target = audioManager.availableCommunicationDevices
            .firstOrNull { it.id == device.id }
            ?: audioManager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            ?: return false

        val connected = CountDownLatch(1)
        // The latch is released only when the platform reports the chosen target as the new
        // communication device.
        val listener = AudioManager.OnCommunicationDeviceChangedListener { changed ->
            if (changed?.id == target.id) connected.countDown()
        }
        // The listener is registered before setCommunicationDevice so a change reported right
        // after that call is not missed; the executor runs callbacks on whatever thread delivers
        // them.
        audioManager.addOnCommunicationDeviceChangedListener({ it.run() }, listener)
        return try {
            if (!audioManager.setCommunicationDevice(target)) return false
            // If the target is already active, it returns true without waiting; otherwise await
            // returns false when the timeout passes first.
            if (audioManager.communicationDevice?.id == target.id) return true
            connected.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // Runs on every exit, including the early returns inside try, so no listener is left
            // registered.
            audioManager.removeOnCommunicationDeviceChangedListener(listener)
        }
    }

    @Suppress("DEPRECATION")
    private fun openLegacySco(timeoutMs: Long): Boolean {
        audioManager.startBluetoothSco()
        // With the default 2000 ms and a 25 ms poll, this checks the SCO state roughly 80 times
        // before giving up.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (System.nanoTime() < deadline) {
            if (audioManager.isBluetoothScoOn) return true
            Thread.sleep(POLL_MS)
        }
        // One last check after the deadline, in case SCO came up during the final sleep.
        return audioManager.isBluetoothScoOn
    }

    companion object {
        private const val OPEN_TIMEOUT_MS = 2_000L
        private const val POLL_MS = 25L

        /** Head start given to the output before playback begins. */
        const val PLAYBACK_LEAD_IN_MS = 350L
    }
}
