/*
 * Turns headset and Bluetooth media-key presses into bare toggle signals on a shared flow that
 * collectors subscribe to. Key events are checked with isMediaButton, and each accepted press is
 * pushed by onMediaButtonPressed without suspending. Because replay is zero, a press that arrives
 * while nothing is collecting is lost.
 */
package com.lanvotia.anyaudioguide.audio

import android.view.KeyEvent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Bridges system headset / Bluetooth media keys to record-FAB toggle (Play/Pause, etc.).
 */
@Singleton
class HeadsetRecordController @Inject constructor() {

    /**
     * The one-slot buffer lets tryEmit succeed while a collector is still handling the previous
     * signal; a further press before that slot drains is dropped.
     */
    private val _toggleRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val toggleRequests: SharedFlow<Unit> = _toggleRequests.asSharedFlow()

    fun onMediaButtonPressed(source: String = "unknown") {
        _toggleRequests.tryEmit(Unit)
    }

    companion object {
        /**
         * Any of these codes, including KEYCODE_CALL, counts as one toggle.
         */
        fun isMediaButton(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
                keyCode == KeyEvent.KEYCODE_CALL
    }
}
