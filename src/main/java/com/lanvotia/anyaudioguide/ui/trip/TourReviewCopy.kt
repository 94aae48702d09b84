/*
 * Turns tour-planning domain values into localized display text and builds plain strings for plan
 * titles, travel legs and lodging stays. Enum values map to string resource ids through labelRes
 * extensions, and the composable wrappers resolve those ids with stringResource, so they must run
 * inside composition. Context-taking functions such as planEntryBlankBaseName and format work
 * outside it. Validation errors flow through format into per-field messages or one summary line.
 * Placeholder place names become a localized base name plus any index suffix, and raw date strings
 * are parsed or compacted by TourDateFormats before being joined.
 */
package com.lanvotia.anyaudioguide.ui.trip

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.Pace
import com.lanvotia.anyaudioguide.domain.model.PlanEntryType
import com.lanvotia.anyaudioguide.domain.model.TourFieldError
import com.lanvotia.anyaudioguide.domain.model.TourFieldLabel
import com.lanvotia.anyaudioguide.domain.model.TourValidationMsg
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.model.TransportMode
import com.lanvotia.anyaudioguide.domain.model.blankPlaceIndexSuffix
import com.lanvotia.anyaudioguide.domain.model.fieldCharCount
import com.lanvotia.anyaudioguide.domain.model.isBlankPlacePlaceholder
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import java.time.temporal.ChronoUnit

/**
 * Non-composable counterpart of defaultPlanEntryBase, for callers that hold only a Context.
 */
fun planEntryBlankBaseName(
    context: Context,
    type: PlanEntryType,
    tourScope: String,
): String =
    when (type) {
        // Only the exact scope string "SITE" switches a stop to the section wording; any other
        // scope, including an empty one, gets the stop wording.
        PlanEntryType.STOP ->
            if (tourScope == "SITE") {
                context.getString(R.string.plan_entry_new_section)
            } else {
                context.getString(R.string.plan_entry_new_stop)
            }
        PlanEntryType.POINT_OF_INTEREST -> context.getString(R.string.plan_entry_new_poi)
        PlanEntryType.LODGING -> context.getString(R.string.plan_entry_new_lodging)
    }

/**
 * Returns a resource id rather than text, so callers choose whether to resolve it through a
 * Context or stringResource.
 */
fun TransportMode.labelRes(): Int =
    when (this) {
        TransportMode.CAR -> R.string.transport_mode_car
        TransportMode.WALKING -> R.string.transport_mode_walk
        TransportMode.CYCLING -> R.string.transport_mode_bike
        TransportMode.PUBLIC_TRANSPORT -> R.string.transport_mode_transit
        TransportMode.PLANE -> R.string.transport_mode_plane
        TransportMode.SHIP -> R.string.transport_mode_ship
    }

@Composable
fun transportModeLabel(mode: TransportMode): String =
    stringResource(mode.labelRes())

fun Pace.labelRes(): Int =
    when (this) {
        Pace.LEISURELY -> R.string.transport_pace_leisurely
        Pace.STEADY -> R.string.transport_pace_steady
        Pace.PACKED -> R.string.transport_pace_packed
    }

@Composable
fun paceLabel(pace: Pace): String =
    stringResource(pace.labelRes())

fun TourFieldLabel.labelRes(): Int =
    when (this) {
        TourFieldLabel.Title -> R.string.review_field_title
        TourFieldLabel.Interests -> R.string.review_field_interests
        TourFieldLabel.DatesNotes -> R.string.review_field_dates_notes
        TourFieldLabel.TransportNotes -> R.string.review_field_transport_notes
        TourFieldLabel.PaceNote -> R.string.review_field_pace_note
        TourFieldLabel.Notes -> R.string.review_field_notes
        TourFieldLabel.PlaceNote -> R.string.review_field_place_note
        TourFieldLabel.DateTimeNote -> R.string.review_field_datetime_note
    }

/** Localized text for a validation message, chosen by the message's declaration order. */
fun TourValidationMsg.format(context: Context): String =
    when (ordinal) {
        // The branch is picked by the message's position in its declaration, not its name. Each
        // numeric argument is passed into the string as its format argument, and any position past
        // 24 throws NoWhenBranchMatchedException.
        0 -> context.getString(R.string.review_validation_enter_title)
        1 -> context.getString(R.string.review_validation_title_max, 255)
        2 -> context.getString(R.string.review_validation_dates_notes_max, 1024)
        3 -> context.getString(R.string.review_validation_interests_max, 1024)
        4 -> context.getString(R.string.review_validation_notes_max, 2048)
        5 -> context.getString(R.string.review_validation_transport_notes_max, 1024)
        6 -> context.getString(R.string.review_validation_pace_note_max, 1024)
        7 -> context.getString(R.string.review_validation_choose_transport_mode)
        8 -> context.getString(R.string.review_validation_invalid_transport_mode)
        9 -> context.getString(R.string.review_validation_start_time_format)
        10 -> context.getString(R.string.review_validation_end_time_format)
        11 -> context.getString(R.string.review_validation_end_before_start)
        12 -> context.getString(R.string.review_validation_end_time_before_start)
        13 -> context.getString(R.string.review_validation_place_name_required)
        14 -> context.getString(R.string.review_validation_place_name_max, 512)
        15 -> context.getString(R.string.review_validation_place_note_max, 2048)
        16 -> context.getString(R.string.review_validation_datetime_note_max, 1024)
        17 -> context.getString(R.string.review_validation_check_in_required)
        18 -> context.getString(R.string.review_validation_arrive_date_required)
        19 -> context.getString(R.string.review_validation_leg_from_stop_max, 512)
        20 -> context.getString(R.string.review_validation_leg_to_stop_max, 512)
        21 -> context.getString(R.string.review_validation_leg_notes_max, 1024)
        22 -> context.getString(R.string.review_validation_leg_times_format)
        23 -> context.getString(R.string.review_validation_leg_dates_pair)
        24 -> context.getString(R.string.review_validation_leg_stop_name_max, 512)
        else -> throw NoWhenBranchMatchedException()
    }

/**
 * Reads LocalContext, so it can only be called during composition.
 */
@Composable
fun TourFieldError.localizedMessage(): String =
    message.format(LocalContext.current)

@Composable
fun TourValidationResult.localizedSummary(): String? {
    val context = LocalContext.current
    // No errors means no summary, and the caller gets null rather than an empty string.
    if (errors.isEmpty()) return null
    val first = errors.first().message.format(context)
    return if (errors.size == 1) {
        first
    } else {
        // With several errors, only the first is spelled out. For example, 3 errors give the
        // multiple-errors string filled with 3 and the first message.
        context.getString(R.string.review_validation_summary_multiple, errors.size, first)
    }
}

@Composable
fun softLengthError(
    value: String,
    max: Int,
    label: TourFieldLabel,
): String? {
    // Length is measured by fieldCharCount, not String.length. The result is null at or below max,
    // so with max 255 a count of 255 passes and 256 yields the error.
    val count = value.fieldCharCount()
    if (count <= max) return null
    // The field's own label is resolved first and inserted as the first format argument, with the
    // limit as the second.
    return stringResource(
        R.string.review_validation_field_max,
        stringResource(label.labelRes()),
        max,
    )
}

/**
 * Composable twin of planEntryBlankBaseName, with the same "SITE" rule for stops.
 */
@Composable
fun defaultPlanEntryBase(
    type: PlanEntryType,
    tourScope: String,
): String =
    when (type) {
        PlanEntryType.STOP ->
            if (tourScope == "SITE") {
                stringResource(R.string.plan_entry_new_section)
            } else {
                stringResource(R.string.plan_entry_new_stop)
            }
        PlanEntryType.POINT_OF_INTEREST -> stringResource(R.string.plan_entry_new_poi)
        PlanEntryType.LODGING -> stringResource(R.string.plan_entry_new_lodging)
    }

/**
 * Ignores tour scope, so a stop always gets the stop wording here.
 */
@Composable
fun defaultPlanEntryTitle(type: PlanEntryType): String =
    when (type) {
        PlanEntryType.STOP -> stringResource(R.string.plan_entry_new_stop)
        PlanEntryType.POINT_OF_INTEREST -> stringResource(R.string.plan_entry_new_poi)
        PlanEntryType.LODGING -> stringResource(R.string.plan_entry_new_lodging)
    }

@Composable
fun planEntryDisplayName(
    name: String,
    type: PlanEntryType,
    tourScope: String,
): String {
    // Real names pass through unchanged; only placeholder names are replaced.
    if (!isBlankPlacePlaceholder(name)) return name
    // Only stops depend on the tour scope, so other types use the scope-free title.
    val base = when (type) {
        PlanEntryType.STOP -> defaultPlanEntryBase(type, tourScope)
        else -> defaultPlanEntryTitle(type)
    }
    // A null or blank suffix is dropped, so the result is the bare base name instead of one with a
    // trailing space. A suffix such as "2" gives "<base> 2".
    val suffix = blankPlaceIndexSuffix(name)?.takeIf { it.isNotBlank() }
    return if (suffix != null) "$base $suffix" else base
}

@Composable
fun entryDeleteKindLabel(kind: EntryDeleteKind): String =
    when (kind) {
        EntryDeleteKind.Stop -> stringResource(R.string.review_kind_stop)
        EntryDeleteKind.Poi -> stringResource(R.string.review_kind_poi)
        EntryDeleteKind.Lodging -> stringResource(R.string.review_kind_lodging)
    }

/**
 * Adds the search term to the place name only when it says something the name and address don't
 * already say.
 */
fun planPlaceTitle(displayName: String, address: String?, searchTerm: String? = null): String {
    val name = displayName.trim()
    val searched = searchTerm?.trim().orEmpty()
    val addr = address?.trim().orEmpty()

    // With no search term, or one that is only whitespace, the trimmed name is returned.
    if (searched.isEmpty()) return name
    if (searched.equals(addr, ignoreCase = true)) return name

    // Takes the first comma-separated part of the address. For example, "Rue de Rivoli, Paris"
    // gives "Rue de Rivoli", so searching that street alone still returns just the name.
    val streetOnly = addr.substringBefore(',').trim()
    if (streetOnly.isNotEmpty() && searched.equals(streetOnly, ignoreCase = true)) return name

    // Containment is checked both ways, ignoring case. Searching "louvre" for "Louvre Museum"
    // returns the name, and so does searching "Louvre Museum tickets".
    if (name.contains(searched, ignoreCase = true)) return name
    if (searched.contains(name, ignoreCase = true) && name.isNotEmpty()) return name

    // Reached only when the term is unrelated. For example, name "Cafe" and term "museum" give
    // "Cafe: museum".
    return "$name: $searched"
}

/** Prefixes an order number to a plan title. */
fun numberedPlanTitle(number: Int, title: String): String =
    "$number. $title"

/** Shortens a place line to the short name (text before the first comma). */
fun legPlaceShortName(name: String): String =
    name.substringBefore(',').trim().ifEmpty { name.trim() }

/** Route line: `Short from → Short to`. */
fun transportLegRouteTitle(fromName: String, toName: String): String =
    "${legPlaceShortName(fromName)} → ${legPlaceShortName(toName)}"

/** Meta line for travel legs: date(s) · mode (lowercase). */
fun transportLegMetaLine(
    fromDateRaw: String?,
    toDateRaw: String?,
    modeLabel: String,
): String {
    // Both dates are compacted first, so the comparisons below work on formatted text rather than
    // on the raw input.
    val from = TourDateFormats.formatCompactDayMonth(fromDateRaw)
    val to = TourDateFormats.formatCompactDayMonth(toDateRaw)
    val dateSegment = when {
        // Two different dates form a range. Equal dates collapse to one, and a missing side leaves
        // only the other.
        from.isNotEmpty() && to.isNotEmpty() && from != to -> "$from → $to"
        from.isNotEmpty() -> from
        to.isNotEmpty() -> to
        else -> ""
    }
    // An all-whitespace mode label becomes empty and is left out along with its separator. If both
    // parts are empty the line is "".
    val mode = modeLabel.trim().lowercase()
    return when {
        dateSegment.isNotEmpty() && mode.isNotEmpty() -> "$dateSegment · $mode"
        dateSegment.isNotEmpty() -> dateSegment
        else -> mode
    }
}

/** Nights from check-in to check-out, or null when either date is missing/unreadable. */
fun lodgingStayNights(checkInRaw: String?, checkOutRaw: String?): Int? {
    // Either date failing to parse ends the calculation with null.
    val from = TourDateFormats.parseLocalDate(checkInRaw) ?: return null
    val to = TourDateFormats.parseLocalDate(checkOutRaw) ?: return null
    val nights = ChronoUnit.DAYS.between(from, to).toInt()
    // A check-out before check-in gives a negative count, which is reported as null. The same day
    // on both sides gives 0 nights.
    return if (nights >= 0) nights else null
}
