package com.lanvotia.anyaudioguide.ui.trip

/**
 * Guards "leave route review and continue via chat" on the Quick Start review screen.
 */
object ReviewLeaveToChat {

    /**
     * True when the user is signed in and no interview is currently being processed.
     */
    fun mayStart(signedIn: Boolean, interviewProcessing: Boolean): Boolean =
        signedIn && !interviewProcessing
}
