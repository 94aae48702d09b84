/*
 * Holds the rules for editing a trip plan: turning an entry into a trimmed snapshot, validating
 * edits, and keeping transport legs in step with stops. entrySheetChecks compares the snapshot
 * taken when the sheet opened with the current one, and reports problems only in fields the user
 * touched. Visit and trip ordering is checked by comparing date strings first and clock minutes
 * second. Transport legs are matched to stops by server place id or by normalized name, and their
 * endpoint dates and times can be compared with, or overwritten from, the stops they connect.
 */
package com.lanvotia.anyaudioguide.domain.model

fun PlanEntry.toEntrySheetSnapshot(): EntrySheetSnapshot {
    val displayName = name.trim()
    // A placeholder name becomes an empty name in the snapshot, which entrySheetChecks then treats
    // as a new entry.
    val syncedPlaceholder = isBlankPlacePlaceholder(displayName)
    return EntrySheetSnapshot(
        name = if (syncedPlaceholder) "" else displayName,
        type = type,
        arriveDate = arriveDate?.trim().orEmpty(),
        leaveDate = leaveDate?.trim().orEmpty(),
        arriveTime = normalizeTimeHint(arriveTime),
        leaveTime = normalizeTimeHint(leaveTime),
        address = address?.trim().orEmpty(),
        note = note,
        datetimeNote = datetimeNote?.trim().orEmpty(),
        isCurrent = isCurrent,
        priority = priority,
        dwellMinutes = dwellMinutes,
    )
}

fun normalizeTimeHint(raw: String?): String {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return ""
    // find searches anywhere in the text, so words around a clock are ignored, and out-of-range
    // parts are clamped rather than rejected: "25:10" yields "23:10" and "07:05" yields "7:05".
    val match = Regex("""(\d{1,2}):(\d{2})""").find(trimmed) ?: return ""
    val h = match.groupValues[1].toIntOrNull()?.coerceIn(0, 23) ?: return ""
    val min = match.groupValues[2].toIntOrNull()?.coerceIn(0, 59) ?: return ""
    return "%d:%02d".format(h, min)
}

internal fun entrySheetChecks(
    opened: EntrySheetSnapshot,
    current: EntrySheetSnapshot,
): EntrySheetChecks {
    // An empty opened name marks a new entry.
    val isNew = opened.name.isEmpty()
    val nameChanged = current.name != opened.name
    val typeChanged = current.type != opened.type
    val datesChanged = current.arriveDate != opened.arriveDate ||
        current.leaveDate != opened.leaveDate ||
        current.arriveTime != opened.arriveTime ||
        current.leaveTime != opened.leaveTime
    // The name is rechecked only for new entries, renamed ones or an empty name, so an untouched
    // stored name over the limit raises no error.
    val validateName = isNew || nameChanged || current.name.isEmpty()
    return EntrySheetChecks(
        datesChanged = datesChanged,
        nameMissing = validateName && current.name.isEmpty(),
        nameTooLong = validateName && fieldCharCount(current.name) > 512,
        arriveMissing = (isNew || datesChanged || typeChanged) &&
            current.type != PlanEntryType.POINT_OF_INTEREST &&
            current.arriveDate.isEmpty(),
        visitOrder = if (datesChanged) {
            visitOrderProblem(
                arriveDate = current.arriveDate,
                leaveDate = current.leaveDate,
                arriveTime = current.arriveTime,
                leaveTime = current.leaveTime,
            )
        } else {
            null
        },
        noteTooLong = current.note != opened.note &&
            fieldCharCount(current.note) > 2048,
        datetimeNoteTooLong = current.datetimeNote != opened.datetimeNote &&
            fieldCharCount(current.datetimeNote) > 1024,
        addressTooLong = current.address != opened.address &&
            fieldCharCount(current.address) > 1024,
    )
}

fun tripRangeProblem(
    startDate: String,
    endDate: String,
    startTime: String,
    endTime: String,
): TripRangeProblem? {
    val start = startDate.trim()
    val end = endDate.trim()
    // Dates are compared as plain strings, so their order is lexicographic. The clock check below
    // runs only when both clocks parse and there is no end date or it equals the start date; for
    // example, one date with 10:00 to 09:30 gives EndTimeBeforeStart.
    if (start.isNotEmpty() && end.isNotEmpty() && end < start) {
        return TripRangeProblem.EndDateBeforeStart
    }
    val startMin = clockMinutes(startTime)
    val endMin = clockMinutes(endTime)
    if (startMin != null && endMin != null &&
        (end.isEmpty() || end == start) &&
        endMin < startMin
    ) {
        return TripRangeProblem.EndTimeBeforeStart
    }
    return null
}

fun visitOrderProblem(
    arriveDate: String,
    leaveDate: String,
    arriveTime: String,
    leaveTime: String,
): VisitOrderProblem? {
    val arrive = arriveDate.trim()
    val leave = leaveDate.trim()
    // Same rules as tripRangeProblem, applied to a visit's arrival and departure.
    if (arrive.isNotEmpty() && leave.isNotEmpty() && leave < arrive) {
        return VisitOrderProblem.LeaveDateBeforeArrive
    }
    val arriveMin = clockMinutes(arriveTime)
    val leaveMin = clockMinutes(leaveTime)
    if (arriveMin != null && leaveMin != null &&
        (leave.isEmpty() || leave == arrive) &&
        leaveMin < arriveMin
    ) {
        return VisitOrderProblem.LeaveTimeBeforeArrive
    }
    return null
}

private fun clockMinutes(raw: String?): Int? {
    // Returns null whenever normalizeClockOrNull does; otherwise it returns hours times 60 plus
    // minutes, so "9:30" gives 570.
    val parts = normalizeClockOrNull(raw)?.split(':') ?: return null
    return parts[0].toInt() * 60 + parts[1].toInt()
}

fun legsUsingStop(
    legs: List<DraftTransportLeg>,
    serverPlaceId: Long?,
    name: String,
): List<DraftTransportLeg> =
    legs.filter { leg -> legTouchesStop(leg, serverPlaceId, name) }

/** A leg touches a stop by server place id, or else by case-insensitive trimmed stop name. */
private fun legTouchesStop(leg: DraftTransportLeg, serverPlaceId: Long?, name: String): Boolean {
    if (serverPlaceId != null &&
        (leg.fromServerPlaceId == serverPlaceId || leg.toServerPlaceId == serverPlaceId)
    ) {
        return true
    }
    val key = name.trim().lowercase()
    if (key.isEmpty()) return false
    return leg.fromStopName?.trim()?.lowercase() == key ||
        leg.toStopName?.trim()?.lowercase() == key
}

fun legEndLabel(leg: DraftTransportLeg): String {
    // Missing or blank stop names show as an ellipsis, giving labels such as "Home → …".
    val from = leg.fromStopName?.trim().orEmpty().ifEmpty { "…" }
    val to = leg.toStopName?.trim().orEmpty().ifEmpty { "…" }
    return "$from → $to"
}

fun findPlanStop(stops: List<DraftStop>, placeId: Long?, name: String?): DraftStop? {
    if (placeId != null) {
        // An id that matches no stop still falls through to the name lookup, and the first stop
        // wins when names repeat.
        stops.firstOrNull { it.serverPlaceId == placeId }?.let { return it }
    }
    val key = name?.trim()?.lowercase().orEmpty()
    if (key.isEmpty()) return null
    return stops.firstOrNull { it.name.trim().lowercase() == key }
}

internal fun legTimesDiffer(
    leg: DraftTransportLeg,
    from: DraftStop?,
    to: DraftStop?,
): Boolean {
    // The from stop's end date and leave time are checked against the leg's departure, and the to
    // stop's visit date and time hint against its arrival; blank stop values never count as a
    // difference.
    if (from != null) {
        val date = from.visitEndDate?.trim().orEmpty()
        val time = from.leaveTime?.trim().orEmpty()
        if (date.isNotEmpty() && date != leg.fromDate?.trim().orEmpty()) return true
        if (time.isNotEmpty() && !clocksEqual(time, leg.fromTime)) return true
    }
    if (to != null) {
        val date = to.visitDate?.trim().orEmpty()
        val time = to.timeHint?.trim().orEmpty()
        if (date.isNotEmpty() && date != leg.toDate?.trim().orEmpty()) return true
        if (time.isNotEmpty() && !clocksEqual(time, leg.toTime)) return true
    }
    return false
}

internal fun legWithStopTimes(
    leg: DraftTransportLeg,
    from: DraftStop?,
    to: DraftStop?,
): DraftTransportLeg {
    // Uses the same field pairing as legTimesDiffer, copying only non-blank trimmed stop values
    // onto the leg and leaving its other fields as they were.
    var next = leg
    if (from != null) {
        val date = from.visitEndDate?.trim().orEmpty()
        val time = from.leaveTime?.trim().orEmpty()
        if (date.isNotEmpty()) next = next.copy(fromDate = date)
        if (time.isNotEmpty()) next = next.copy(fromTime = time)
    }
    if (to != null) {
        val date = to.visitDate?.trim().orEmpty()
        val time = to.timeHint?.trim().orEmpty()
        if (date.isNotEmpty()) next = next.copy(toDate = date)
        if (time.isNotEmpty()) next = next.copy(toTime = time)
    }
    return next
}

private fun clocksEqual(stopClock: String, legClock: String?): Boolean {
    val stopMin = clockMinutes(stopClock)
    val legMin = clockMinutes(legClock)
    // Clocks that both parse are compared by minute value; if either fails to parse, the trimmed
    // texts must match exactly.
    return if (stopMin != null && legMin != null) {
        stopMin == legMin
    } else {
        stopClock.trim() == (legClock?.trim().orEmpty())
    }
}
