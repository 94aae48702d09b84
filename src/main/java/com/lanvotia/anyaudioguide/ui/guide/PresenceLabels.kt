/*
 * Turns lists of listener names into short labels for a presence line. formatPresenceNames does
 * the work: it cleans each name with displayName, keeps at most maxGuests of them, switches every
 * label to an initial if the line would be too long, and adds a "+N" entry for the rest.
 * formatPresenceChips and formatListeningLine both call it and reshape its output into Chip
 * objects or one comma-joined string. The object keeps no state, and its constants only supply
 * default limits.
 */
package com.lanvotia.anyaudioguide.ui.guide

/** Compact names for "X is listening" / avatar initials. */
object PresenceLabels {
    private const val MAX_LINE_CHARS = 36
    private const val MAX_NAME_CHARS = 14
    const val MAX_GUESTS = 5

    /** User id, display name, full name and join time of a present listener. */
    data class Chip(
        val userId: Long?,
        val name: String,
        val fullName: String = name,
        val joinedAtMs: Long? = null
    )

    /**
     * Up to [maxGuests] compact labels. If the line would overflow or names are too long,
     * returns initials instead. Remaining guests are summarized as "+N".
     */
    fun formatPresenceNames(
        rawNames: List<String>,
        guestLabel: String,
        maxGuests: Int = MAX_GUESTS,
        maxLineChars: Int = MAX_LINE_CHARS
    ): List<String> {
        if (rawNames.isEmpty()) return emptyList()
        val shown = rawNames.take(maxGuests).map { displayName(it, guestLabel) }
        val joined = shown.joinToString(", ")
        /**
         * If any of the three checks holds, every label becomes an initial. For example, five
         * 8-character names joined with ", " give 5*8 + 4*2 = 48 characters, which is over 36.
         */
        val tooLong = joined.length > maxLineChars ||
            (shown.size > 3 && shown.any { it.length > MAX_NAME_CHARS }) ||
            shown.any { it.length > 28 }
        val labels = if (tooLong) shown.map { initialOf(it) } else shown
        /**
         * With 7 names and maxGuests 5 this gives "+2". When there are at most maxGuests names,
         * extra is zero or negative and no entry is added.
         */
        val extra = rawNames.size - maxGuests
        return if (extra > 0) labels + "+$extra" else labels
    }

    fun formatPresenceChips(
        chips: List<Chip>,
        guestLabel: String,
        maxGuests: Int = MAX_GUESTS,
        maxLineChars: Int = MAX_LINE_CHARS
    ): List<Chip> {
        if (chips.isEmpty()) return emptyList()
        val labels = formatPresenceNames(chips.map { it.name }, guestLabel, maxGuests, maxLineChars)
        val visible = chips.take(maxGuests)
        // Visible chips keep their userId, joinedAtMs and fullName, and only name is replaced by
        // the label. Any index past the visible chips can only be the "+N" entry, which becomes a
        // chip with a null userId.
        return labels.mapIndexed { i, label ->
            if (i < visible.size) visible[i].copy(name = label, fullName = visible[i].fullName)
            else Chip(null, label)
        }
    }

    /** Legacy single-line listener text. */
    @Deprecated(
        "Use formatPresenceNames for chips",
        ReplaceWith("formatPresenceNames(rawNames, guestLabel)")
    )
    fun formatListeningLine(
        rawNames: List<String>,
        guestLabel: String,
        maxGuests: Int = MAX_GUESTS,
        maxLineChars: Int = MAX_LINE_CHARS
    ): String? {
        val labels = formatPresenceNames(rawNames, guestLabel, maxGuests, maxLineChars)
        return labels.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    fun displayName(raw: String, guestLabel: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return guestLabel
        // A single token that contains '@' is shown as the guest label instead of the raw text. A
        // name that also contains a space is kept.
        if (trimmed.contains('@') && !trimmed.contains(' ')) return guestLabel
        return trimmed.take(MAX_NAME_CHARS)
    }

    /**
     * Returns the first letter or digit in upper case, or "?" when there is none. For example,
     * "'ann" gives "A".
     */
    private fun initialOf(name: String): String =
        name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"
}
