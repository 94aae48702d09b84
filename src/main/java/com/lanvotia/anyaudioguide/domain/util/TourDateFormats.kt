/*
 * Parses loosely formatted date strings into LocalDate and renders them for display, range checks
 * and opening-hours lookup. Most public helpers route their input through parseLocalDate, which
 * tries an ISO date prefix, then an Instant, then an OffsetDateTime. Formatters are built per call
 * from displayLocale, so a change to the volatile localeOverride applies on the next call;
 * otherwise the app formatting locale is used, falling back to the JVM default if that lookup
 * throws.
 */
package com.lanvotia.anyaudioguide.domain.util

import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

object TourDateFormats {
    /**
     * This is a getter rather than a stored value, so each access builds a new formatter with the
     * current locale.
     */
    private val displayDate: DateTimeFormatter
        get() =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(displayLocale())

    /** When set, used instead of the app formatting locale. */
    @Volatile
    var localeOverride: Locale? = null

    private fun displayLocale(): Locale {
        localeOverride?.let { return it }
        return try {
            AppLocaleController.formattingLocale()
        } catch (_: Throwable) {
            Locale.getDefault()
        }
    }

    /**
     * A timestamp shaped like yyyy-MM-ddTHH:mm:ssZ parses from its first ten characters alone, so
     * the Instant branch and its system-zone conversion run only when that prefix is not a plain
     * ISO date.
     */
    fun parseLocalDate(raw: String?): LocalDate? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val isoPrefix = trimmed.take(10)
        return runCatching { LocalDate.parse(isoPrefix) }.getOrNull()
            ?: runCatching { Instant.parse(trimmed).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(trimmed).toLocalDate() }.getOrNull()
    }

    /** Canonical ISO form (`yyyy-MM-dd`). */
    fun normalizeIsoLocalDate(raw: String?): String? {
        val parsed = parseLocalDate(raw) ?: return null
        return parsed.format(DateTimeFormatter.ISO_LOCAL_DATE)
    }

    fun formatDisplayDate(raw: String?): String {
        // Unparseable input is shown as its trimmed raw text, and null becomes empty.
        val parsed = parseLocalDate(raw) ?: return raw?.trim().orEmpty()
        return parsed.format(displayDate)
    }

    fun formatDisplayDate(date: LocalDate): String = date.format(displayDate)

    fun formatDisplayDateTime(dateRaw: String?, timeRaw: String?): String {
        val datePart = formatDisplayDate(dateRaw)
        // This is empty only when the date is null or blank, because unparseable dates fall back
        // to raw text, so a time is never shown on its own.
        if (datePart.isEmpty()) return ""
        val timePart = timeRaw?.trim().orEmpty()
        return if (timePart.isNotEmpty()) "$datePart · $timePart" else datePart
    }

    /** Start → end range when both parse and differ; otherwise the single parsed date or the raw values joined. */
    fun formatDisplayDateRange(fromRaw: String?, toRaw: String?): String {
        val from = parseLocalDate(fromRaw)
        val to = parseLocalDate(toRaw)
        return when {
            from != null && to != null && from != to ->
                "${formatDisplayDate(from)} → ${formatDisplayDate(to)}"

            from != null -> formatDisplayDate(from)
            to != null -> formatDisplayDate(to)
            else -> listOfNotNull(fromRaw?.trim()?.takeIf { it.isNotEmpty() }, toRaw?.trim()?.takeIf { it.isNotEmpty() })
                .joinToString(" → ")
        }
    }

    /**
     * Dashboard chip: compact day/month (no year).
     * Example: `1 Apr - 3 Jun`
     */
    fun formatDashboardDateRange(startRaw: String?, endRaw: String?): String {
        val startLabel = formatCompactDayMonth(startRaw)
        val endLabel = formatCompactDayMonth(endRaw)
        return when {
            // The labels are compared as text, so two dates in different years with the same day
            // and month show as a single label.
            startLabel.isNotEmpty() && endLabel.isNotEmpty() && startLabel != endLabel ->
                "$startLabel - $endLabel"

            startLabel.isNotEmpty() -> startLabel
            else -> endLabel
        }
    }

    fun formatCompactDayMonth(raw: String?): String {
        val parsed = parseLocalDate(raw) ?: return ""
        // The pattern fixes day-then-month order, and only the month name follows the locale.
        return parsed.format(DateTimeFormatter.ofPattern("d MMM").withLocale(displayLocale()))
    }

    /** Weekday + day + month, e.g. "Mon 1 Apr". */
    fun formatWeekdayDayMonth(raw: String?): String {
        val parsed = parseLocalDate(raw) ?: return ""
        return parsed.format(
            DateTimeFormatter.ofPattern("EEE d MMM").withLocale(displayLocale()),
        )
    }

    /**
     * A missing or unparseable end date counts as not passed, and the end day itself is not yet
     * passed.
     */
    fun isTourEndDatePassed(endDateRaw: String?, today: LocalDate = LocalDate.now()): Boolean {
        val end = parseLocalDate(endDateRaw) ?: return false
        return today.isAfter(end)
    }

    /**
     * True when [today] falls within the tour date window (inclusive).
     * Open-ended ranges match when at least one bound is present and [today] respects it.
     * Missing dates (null/empty/unparseable) are treated as no constraint only if the other bound matches.
     */
    fun isWithinTourDates(
        startDateRaw: String?,
        endDateRaw: String?,
        today: LocalDate = LocalDate.now(),
    ): Boolean {
        val start = parseLocalDate(startDateRaw)
        val end = parseLocalDate(endDateRaw)
        // Having no parseable bound at all yields false rather than an unbounded match.
        if (start == null && end == null) return false
        if (start != null && today.isBefore(start)) return false
        if (end != null && today.isAfter(end)) return false
        return true
    }

    /** Pick the joined opening-hours line for [arrivalRaw] (ISO date). */
    fun openingHoursOnDate(joined: String?, arrivalRaw: String?): String? {
        val trimmed = joined?.trim().orEmpty()
        // An unparseable arrival date yields null before the hours text is examined.
        val arrival = parseLocalDate(arrivalRaw) ?: return null
        if (trimmed.isEmpty()) return null
        val labels = weekdayLabels(arrival)
        // Entries may be separated by " · " or by newlines, as in "Monday: 9–17 · Tuesday:
        // closed", and the text before each line's first colon is taken as its day name.
        val lines = trimmed.split(" · ", "\n").map { it.trim() }
        val match = lines.firstOrNull { line ->
            val day = line.substringBefore(':').trim()
            labels.any { label -> day.equals(label, ignoreCase = true) }
        } ?: return null
        // Returns the part after the first colon, or the whole line when nothing follows the
        // colon.
        return match.substringAfter(':', "").trim().ifEmpty { match }
    }

    private fun weekdayLabels(date: LocalDate): List<String> {
        // Full and standalone weekday names in English and the display locale are deduplicated, so
        // English day labels still match whichever locale is active.
        val locales = listOf(Locale.ENGLISH, displayLocale()).distinct()
        return locales.flatMap { loc ->
            listOf(
                date.dayOfWeek.getDisplayName(TextStyle.FULL, loc),
                date.dayOfWeek.getDisplayName(TextStyle.FULL_STANDALONE, loc),
            )
        }.distinct()
    }
}
