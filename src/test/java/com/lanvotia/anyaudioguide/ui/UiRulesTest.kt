package com.lanvotia.anyaudioguide.ui

import com.lanvotia.anyaudioguide.ui.common.formatPlaybackSpeed
import org.junit.Assert.assertEquals
import org.junit.Test

/** The playback speed label the player and settings show. */
class UiRulesTest {
    @Test
    fun speedLabelsDropTrailingZeros() {
        assertEquals(
            listOf("1×", "1.25×", "0.5×"),
            listOf(1f, 1.25f, 0.5f).map(::formatPlaybackSpeed),
        )
    }
}
