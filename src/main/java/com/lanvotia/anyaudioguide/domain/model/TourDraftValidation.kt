/*
 * Checks and trims tour draft text before a save, counting lengths in Unicode code points so a
 * surrogate pair counts as one character. clipToFieldChars and clampedForSave cut text down to the
 * TourFieldLimits values. validateForSave compares the draft with the snapshot it was opened from
 * and reports a TourFieldError only for fields that changed. The clock helpers accept H:MM with
 * optional seconds. The blank-place helpers recognise default place labels in four languages.
 * resolveTravelModeToPlace picks a place's transport mode from the place itself, then the plan's
 * legs, then the trip.
 */
package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.domain.util.TourDateFormats

/**
 * Counts code points, not UTF-16 units: "a😀" has length 3 but counts as 2.
 */
fun String.fieldCharCount(): Int = codePointCount(0, length)

/** Function form of [String.fieldCharCount]. */
@JvmName("fieldCharCountOf")
fun fieldCharCount(value: String): Int = value.fieldCharCount()

/**
 * Cuts on a code-point boundary so a surrogate pair is never split, and returns the string
 * unchanged when it already fits; max is expected to be non-negative.
 */
fun String.clipToFieldChars(max: Int): String =
    if (fieldCharCount() <= max) this else substring(0, offsetByCodePoints(0, max))

/**
 * Hours are 0–23 with one or two digits, minutes must have two digits, and a seconds group is
 * optional. "7:05" and "07:05:30" match; "24:00" and "7:5" do not.
 */
private val clockRegex = Regex("""^([01]?\d|2[0-3]):([0-5]\d)(?::([0-5]\d))?$""")

/**
 * Returns null for null, blank or non-matching input.
 */
fun normalizeClockOrNull(raw: String?): String? {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return null
    val m = clockRegex.matchEntire(t) ?: return null
    val h = m.groupValues[1].toInt()
    val min = m.groupValues[2].toInt()
    // Drops the hour's leading zero and any seconds, so "07:05:30" becomes "7:05".
    return String.format("%d:%02d", h, min)
}

/**
 * Blank counts as valid, so an optional time field passes when left empty.
 */
fun isValidClockOrBlank(raw: String?): Boolean {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return true
    return normalizeClockOrNull(t) != null
}

// Default names given to new blank places, in each supported language.
private val BLANK_PLACE_NAME_BASES =
    listOf(
        "New stop",
        "New section",
        "New point of interest",
        "New lodging",
        // de
        "Neuer Stopp",
        "Neuer Abschnitt",
        "Neue Sehenswürdigkeit",
        "Neue Unterkunft",
        // es
        "Nueva parada",
        "Nueva sección",
        "Nuevo punto de interés",
        "Nuevo alojamiento",
        // lv
        "Jauna pietura",
        "Jauna sadaļa",
        "Jauna intereses vieta",
        "Jauna naktsmītne",
    )

/**
 * Matches a label exactly, or a label followed by a space and any text, ignoring case: "new stop
 * 3" matches but "New stops" does not.
 */
fun isBlankPlacePlaceholder(name: String): Boolean {
    val n = name.trim()
    return BLANK_PLACE_NAME_BASES.any { base ->
        n.equals(base, ignoreCase = true) || n.startsWith("$base ", ignoreCase = true)
    }
}

/**
 * When [name] uses a wizard blank-place default label, returns its trailing index
 * (e.g. "New stop 12" → "12"); null for the bare label or if not a default.
 */
fun blankPlaceIndexSuffix(name: String): String? {
    val n = name.trim()
    for (base in BLANK_PLACE_NAME_BASES) {
        // A bare label has no index, so the loop stops at the first label that equals the name.
        if (n.equals(base, ignoreCase = true)) return null
        val prefix = "$base "
        if (n.startsWith(prefix, ignoreCase = true)) {
            val suffix = n.substring(prefix.length).trim()
            // The suffix is any trimmed text after the label, not only digits: "New stop abc"
            // gives "abc".
            return if (suffix.isNotEmpty()) suffix else null
        }
    }
    return null
}

/** Effective mode for [placeTravelMode] / place travel UI. */
fun resolveTravelModeToPlace(
    placeTravelMode: String?,
    planKind: TransportPlanKind,
    legs: List<DraftTransportLeg>,
    tripTransportMode: TransportMode,
    arriveDateIso: String? = null,
): TransportMode =
    TransportMode.fromRaw(placeTravelMode) ?: when {
        // Reached only when the place's own mode is not recognised by fromRaw. With several legs,
        // the arrival date selects a leg; any other plan uses the trip mode.
        planKind == TransportPlanKind.MULTIPLE && legs.isNotEmpty() -> {
            val day = TourDateFormats.parseLocalDate(arriveDateIso)
            when {
                // When several legs cover the day, the one latest in the list wins; if none covers
                // it, the last leg is used.
                day != null -> legs.lastOrNull { it.coversCalendarDate(day) }?.mode
                    ?: legs.last().mode
                else -> legs.last().mode
            }
        }
        else -> tripTransportMode
    }

/** Clamps free text to field limits before save. */
fun TourDraft.clampedForSave(): TourDraft =
    copy(
        rollingSummary = rollingSummary.clipToFieldChars(TourFieldLimits.ROLLING_SUMMARY),
        shortDescription = shortDescription.clipToFieldChars(TourFieldLimits.SHORT_DESCRIPTION),
        maxHoursOnRoad = maxHoursOnRoad.clipToFieldChars(TourFieldLimits.MAX_HOURS_ON_ROAD),
    )

/**
 * Validates [this] draft against [opened]; without a snapshot the result has no errors.
 * Only fields that differ from the opened snapshot are checked.
 */
fun TourDraft.validateForSave(opened: TourDraft? = null): TourValidationResult {
    // Without a snapshot nothing is checked, so the result is ok.
    opened ?: return TourValidationResult()
    val out = mutableListOf<TourFieldError>()

    // Text that is unchanged passes even if it is over the limit; only an edited value is
    // measured.
    fun tooLong(current: String, previous: String, max: Int): Boolean =
        current != previous && current.fieldCharCount() > max

    // Title
    val title = title.trim()
    // Both sides are trimmed, so an edit that only adds or removes surrounding whitespace is not
    // checked.
    if (title != opened.title.trim()) {
        if (title.isEmpty()) out.add(TourFieldError(TourFieldId.Title, TourValidationMsg.EnterTourTitle))
        else if (title.fieldCharCount() > TourFieldLimits.TITLE) {
            out.add(TourFieldError(TourFieldId.Title, TourValidationMsg.TitleTooLong))
        }
    }

    // Dates notes use the 1K limit, while general notes below use 2K.
    if (tooLong(datesNotes, opened.datesNotes, TourFieldLimits.NOTES_1K)) {
        out.add(TourFieldError(TourFieldId.DatesNotes, TourValidationMsg.DatesNotesTooLong))
    }
    if (tooLong(interests, opened.interests, TourFieldLimits.INTERESTS)) {
        out.add(TourFieldError(TourFieldId.Interests, TourValidationMsg.InterestsTooLong))
    }
    if (tooLong(notes, opened.notes, TourFieldLimits.NOTES_2K)) {
        out.add(TourFieldError(TourFieldId.Notes, TourValidationMsg.NotesTooLong))
    }
    if (tooLong(transportNotes, opened.transportNotes, TourFieldLimits.NOTES_1K)) {
        out.add(TourFieldError(TourFieldId.TransportNotes, TourValidationMsg.TransportNotesTooLong))
    }
    if (tooLong(paceNote, opened.paceNote, TourFieldLimits.NOTES_1K)) {
        out.add(TourFieldError(TourFieldId.PaceNote, TourValidationMsg.PaceNoteTooLong))
    }

    // Transport mode
    val modeRaw = transportMode.trim().uppercase()
    // The comparison ignores case and whitespace, so changing "car" to " CAR" counts as unchanged.
    val openedModeRaw = opened.transportMode.trim().uppercase()
    if (modeRaw != openedModeRaw) {
        when {
            modeRaw.isEmpty() -> out.add(TourFieldError(TourFieldId.TransportMode, TourValidationMsg.ChooseTransportMode))
            // The mode is uppercased before it is passed to fromRaw.
            TransportMode.fromRaw(modeRaw) == null ->
                out.add(TourFieldError(TourFieldId.TransportMode, TourValidationMsg.InvalidTransportMode))
        }
    }

    // Clock times (trip-level)
    if (startTime != opened.startTime && !isValidClockOrBlank(startTime)) {
        // Raw strings are compared here, so a whitespace-only change still triggers the format
        // check.
        out.add(TourFieldError(TourFieldId.TripStartTime, TourValidationMsg.StartTimeFormat))
    }
    if (endTime != opened.endTime && !isValidClockOrBlank(endTime)) {
        out.add(TourFieldError(TourFieldId.TripEndTime, TourValidationMsg.EndTimeFormat))
    }

    // Date range consistency
    val datesChanged = startDate != opened.startDate || endDate != opened.endDate ||
        startTime != opened.startTime || endTime != opened.endTime
    if (datesChanged) {
        when (tripRangeProblem(startDate, endDate, startTime, endTime)) {
            // Both range problems are attached to TripEndTime rather than to the start fields.
            TripRangeProblem.EndDateBeforeStart ->
                out.add(TourFieldError(TourFieldId.TripEndTime, TourValidationMsg.EndDateBeforeStart))
            TripRangeProblem.EndTimeBeforeStart ->
                out.add(TourFieldError(TourFieldId.TripEndTime, TourValidationMsg.EndTimeBeforeStart))
            null -> {}
        }
    }

    return TourValidationResult(out)
}
