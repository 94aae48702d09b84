/*
 * Broadcasts guide session commands through a shared flow with no replay, so a command sent while
 * nothing collects is lost.
 */
package com.lanvotia.anyaudioguide.data.engage

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Record / stop / hands-free commands for the guide session. */
@Singleton
class GuideSessionRemoteCommands @Inject constructor() {
    enum class Command { Record, Stop, ToggleHandsFree }

    private val _commands = MutableSharedFlow<Command>(
        extraBufferCapacity = 8,
        replay = 0,
    )
    val commands: SharedFlow<Command> = _commands.asSharedFlow()

    /**
     * Returns false, and drops the command, when a slow collector has filled all eight buffer
     * slots.
     */
    fun offer(command: Command): Boolean = _commands.tryEmit(command)
}
