/*
 * Lets the guide end an interview. requestEnd sets a lasting yielded flag and also emits a one-off
 * end event. allowInterview clears the flag so that an interview may run again.
 */
package com.lanvotia.anyaudioguide.data.engage

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Signals the interview to end when the guide takes over. */
@Singleton
class InterviewForegroundSession @Inject constructor() {
    private val _yieldedToGuide = MutableStateFlow(false)
    val yieldedToGuide: StateFlow<Boolean> = _yieldedToGuide.asStateFlow()

    private val _endRequests = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        replay = 0,
    )
    val endRequests: SharedFlow<Unit> = _endRequests.asSharedFlow()

    fun requestEnd() {
        _yieldedToGuide.value = true
        // The flag outlives the event, and the event is dropped when nothing collects it.
        _endRequests.tryEmit(Unit)
    }

    fun allowInterview() {
        _yieldedToGuide.value = false
    }
}
