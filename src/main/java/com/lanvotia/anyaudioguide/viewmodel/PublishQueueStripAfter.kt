package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Republishes the queue strip once [delayMs] has passed. */
internal fun GuideViewModel.publishQueueStripAfter(delayMs: Long) {
    // Calls are not cancelled or merged, so each one publishes again after its own delay.
    viewModelScope.launch {
        delay(delayMs)
        publishQueueStrip()
    }
}
