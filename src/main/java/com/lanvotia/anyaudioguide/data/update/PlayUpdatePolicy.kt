package com.lanvotia.anyaudioguide.data.update

import com.google.android.play.core.install.model.AppUpdateType

/** Which Play in-app update flow to start for an available update. */
object PlayUpdateTypePicker {
    /** Priority 4 and up asks for the immediate flow where Play allows it; otherwise flexible first. */
    fun pick(priority: Int, immediateAllowed: Boolean, flexibleAllowed: Boolean): Int? = when {
        priority >= HIGH_PRIORITY && immediateAllowed -> AppUpdateType.IMMEDIATE
        flexibleAllowed -> AppUpdateType.FLEXIBLE
        immediateAllowed -> AppUpdateType.IMMEDIATE
        else -> null
    }

    const val HIGH_PRIORITY = 4
}

/** A downloaded Play update is applied (the app restarts) only while no tour audio is busy. */
object PlayUpdateApplyGate {
    fun tourIdle(handsFreeActive: Boolean, guideAudioPlaying: Boolean, interviewBusy: Boolean): Boolean =
        !handsFreeActive && !guideAudioPlaying && !interviewBusy
}
