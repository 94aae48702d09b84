/*
 * Steps a sound mode one move along a back-and-forth cycle, keeping the direction in a volatile
 * flag shared by all callers of the singleton.
 */
package com.lanvotia.anyaudioguide.domain.model

import javax.inject.Inject
import javax.inject.Singleton

/** Three-way cycle: Full → Cues → Silent → Cues → Full (loop, asymmetric into the loop). */
@Singleton
class GuideSoundCycle @Inject constructor() {

    @Volatile
    private var descending = true

    fun step(current: GuideSoundMode): GuideSoundMode = when (current) {
        GuideSoundMode.Full -> {
            descending = true
            GuideSoundMode.Cues
        }
        // From Cues, the direction set by the last Full or Silent step decides the next mode;
        // since the flag starts true, a first step from Cues goes to Silent.
        GuideSoundMode.Cues -> if (descending) GuideSoundMode.Silent else GuideSoundMode.Full
        GuideSoundMode.Silent -> {
            descending = false
            GuideSoundMode.Cues
        }
    }
}
