package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.ui.graphics.Color

/**
 * Fixed-side colours for multi-user rooms: our bubbles always use [selfBubble]; other
 * participants get a palette swatch derived from their stable user id.
 */
object ChatParticipantColors {
    /** Background tints for other users' bubbles. */
    val Swatch: List<Color> = listOf(
        Color(0xFFF3E4A8),
        Color(0xFFE8D4A8),
        Color(0xFFC5D5D7),
        Color(0xFFCDDBC6),
        Color(0xFFE6D7C4),
        Color(0xFFC5D2EA),
        Color(0xFFDFCFB8),
        Color(0xFFBDD4CE),
        Color(0xFFE8D98A),
        Color(0xFFD5D8DB),
    )

    /** Avatar disc / label accents. */
    val DotSwatch: List<Color> = listOf(
        Color(0xFFD8B26C),
        Color(0xFFC4A06A),
        Color(0xFF7A9BA0),
        Color(0xFFA9BE9B),
        Color(0xFFC9B396),
        Color(0xFF8AA0C8),
        Color(0xFFC9A98A),
        Color(0xFF8BB5A8),
        Color(0xFFD4C05A),
        Color(0xFFA8ADB4),
    )

    /** Accent for our own bubble. */
    val selfBubble: Color = Color(0xFFEDE4C8)

    /** Dot colour for self (gold). Remote users use [dotForUserId]. */
    val selfDot: Color = Color(0xFFD8B26C)

    /** Swatch colour for other users' bubbles; unknown ids get the last swatch. */
    fun forUserId(userId: Long?): Color =
        Swatch[indexForUserId(userId, Swatch.size)]

    /** Dot colour for a participant's avatar disc and label. */
    fun dotForUserId(userId: Long?): Color =
        DotSwatch[indexForUserId(userId, DotSwatch.size)]

    /**
     * Both swatches have ten entries, so one id gets matching bubble and dot colours; for example
     * id 23 maps to index 23 % 10 = 3.
     */
    private fun indexForUserId(userId: Long?, size: Int): Int {
        // Null, zero and negative ids all share the last slot, which positive ids ending in 9 also
        // land on.
        if (userId == null || userId <= 0L) return size - 1
        return (userId % size).toInt().let { if (it < 0) it + size else it }
    }
}
