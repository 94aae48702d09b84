/*
 * Turns notification button intents into guide session commands and offers each one to the shared
 * GuideSessionRemoteCommands, logging whether the offer was accepted. Intents with a null or
 * unknown action are ignored and not logged.
 */
package com.lanvotia.anyaudioguide.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvotia.anyaudioguide.data.engage.GuideSessionRemoteCommands
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Handles notification-shade taps on the guide session notification's action
 * buttons. Each action offers the matching [GuideSessionRemoteCommands.Command]
 * and returns immediately.
 *
 * No heavy work happens here: receivers run on the main thread.
 */
@AndroidEntryPoint
class GuideSessionActionReceiver : Hilt_GuideSessionActionReceiver() {

    @Inject
    lateinit var commands: GuideSessionRemoteCommands

    @Inject
    lateinit var log: AppLogger

    override fun onReceive(context: Context, intent: Intent?) {
        // The Hilt-generated base injects fields in onReceive, so this call must run before
        // commands or log are used.
        super.onReceive(context, intent)
        val command = when (intent?.action) {
            ACTION_TOGGLE_HANDS_FREE -> GuideSessionRemoteCommands.Command.ToggleHandsFree
            ACTION_STOP -> GuideSessionRemoteCommands.Command.Stop
            ACTION_RECORD -> GuideSessionRemoteCommands.Command.Record
            else -> null
        }
        if (command != null) {
            // The offer result is only logged; a rejected command is dropped with no retry.
            val delivered = commands.offer(command)
            log.ui(
                "guide_session_notif_action",
                "cmd=$command offered=$delivered",
            )
        }
    }

    companion object {
        /**
         * These strings must match the actions set on the notification's button intents; any other
         * action falls through to null and does nothing.
         */
        const val ACTION_TOGGLE_HANDS_FREE: String = "com.lanvotia.anyaudioguide.action.GUIDE_SESSION_TOGGLE_HF"
        const val ACTION_STOP: String = "com.lanvotia.anyaudioguide.action.GUIDE_SESSION_STOP"
        const val ACTION_RECORD: String = "com.lanvotia.anyaudioguide.action.GUIDE_SESSION_RECORD"
    }
}
