package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.map.GoogleMapsDirLinks
import com.lanvotia.anyaudioguide.map.TourMapDayStepper
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TourMapViewModel(application: Application) : AndroidViewModel(application) {

    private var tripId: Long = 0L
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val dayLinks: StateFlow<List<GoogleMapsDirLinks.DayRouteLink>> = MutableStateFlow(emptyList())
    private val _selectedDay = MutableStateFlow(0)
    private val _travelMode = MutableStateFlow("driving")
    private val _route = MutableStateFlow<TourMapApi.TourRouteDto?>(null)
    private val _exportText = MutableStateFlow("")
    private val _tripTitle = MutableStateFlow("")
    fun deleteTripAddress(addressKey: Long, onInUse: (String) -> Unit) {
        // With no trip loaded, this returns without running the delete or calling onInUse.
        if (tripId <= 0L) return
        viewModelScope.launch {
            // NonCancellable lets the delete finish even if viewModelScope is cancelled while it
            // runs, for example when the screen is closed.
            withContext(NonCancellable) {
                deleteTripAddressIfUnused(onInUse, addressKey)
            }
        }
    }

    fun stepDay(delta: Int) {
        if (delta == 0) return
        // Only positive day numbers are stepped through, deduplicated and in ascending order, so
        // days with no stops are skipped.
        val daysWithStops = _stops.value
            .map(::itineraryDay)
            .filter { it > 0 }
            .distinct()
            .sorted()
        val next = TourMapDayStepper.step(_selectedDay.value, delta, daysWithStops)
        setSelectedDay(next)
    }

    fun buildExportText(): String {
        val app = getApplication<Application>()
        // Sorting by orderIndex first keeps stops in tour order inside each day group built below.
        val stops = _stops.value.sortedBy { it.orderIndex }
        val route = _route.value
        val summary = route?.summary
        val mode = _travelMode.value.ifBlank { "driving" }
        val modeLabel = formatTravelModeLabel(mode)
        val totalMeters = summary?.distanceMeters ?: 0
        val totalDriveSeconds = summary?.durationSeconds ?: 0.0
        // A missing or zero stop count from the route falls back to the number of local stops.
        val totalStops = summary?.stopCount?.takeIf { it > 0 } ?: stops.size
        val totalLingerMinutes = stops.sumOf { it.dwellMinutes ?: 0 }
        val points = namedPoints()
        // A directions link needs at least two points and a routable travel mode.
        val links = if (!isNonRoutableTravelMode() && points.size >= 2) {
            GoogleMapsDirLinks.buildDayLinks(app.resources, points, modeLabel)
        } else {
            emptyList()
        }
        val linksByDay = links.groupBy { it.day }
        val dayMeta = route?.days.orEmpty().associateBy { it.index }
        val legs = route?.legs.orEmpty()
        val selectedDay = _selectedDay.value
        val stopsByDay = stops.groupBy(::itineraryDay).toSortedMap()
        // Numbering runs on across days in day order. If day 1 has three stops, the first stop of
        // day 2 is numbered 4.
        val tourNumberByStopId = buildMap<Long?, Int> {
            var n = 1
            stopsByDay.values.forEach { dayStops ->
                dayStops.forEach { stop ->
                    put(stop.id, n++)
                }
            }
        }
        // A selected day above 0 limits the export to that day. A value of 0 exports every day.
        val daysToExport = if (selectedDay > 0) {
            stopsByDay.filterKeys { it == selectedDay }
        } else {
            stopsByDay
        }
        val sb = StringBuilder()
        val title = _tripTitle.value.ifBlank {
            app.getString(R.string.map_export_default_title)
        }
        sb.append(title).append('\n').append('\n')
        if (selectedDay > 0) {
            val exportDayStops = stopsByDay[selectedDay].orEmpty()
            val exportDayMeters = dayDistanceMeters(dayMeta[selectedDay]?.distanceMeters, legs, exportDayStops)
            val exportDayDriveSeconds = dayDriveSeconds(legs, exportDayStops)
            sb.append(
                app.getString(
                    R.string.map_export_day_total,
                    selectedDay,
                    exportDayMeters / 1000.0,
                    formatExportDuration(app, exportDayDriveSeconds),
                    exportDayStops.size,
                    modeLabel,
                ),
            ).append('\n')
        } else {
            sb.append(
                app.getString(
                    R.string.map_export_total,
                    totalMeters / 1000.0,
                    formatExportDuration(app, totalDriveSeconds),
                    totalStops,
                    modeLabel,
                ) + if (totalLingerMinutes > 0) {
                    " · " + app.getString(R.string.map_export_linger_min, totalLingerMinutes)
                } else {
                    ""
                },
            ).append('\n')
        }
        sb.append('\n')
        daysToExport.forEach { (day, dayStops) ->
            val dayLinks = linksByDay[day]
            if (dayLinks.isNullOrEmpty()) {
                // A day without links still gets a heading line, so its stops stay grouped.
                sb.append(app.getString(R.string.map_link_day, day) + ":").append('\n')
            } else {
                dayLinks.forEach { link ->
                    val part = link.partLabel?.let { " ($it)" }.orEmpty()
                    sb.append("${link.dayLabel}$part: ${link.url}").append('\n')
                }
            }
            val dayMroutes = dayMeta[day]
            val dayMeters = dayDistanceMeters(dayMroutes?.distanceMeters, legs, dayStops)
            val dayDriveSeconds = dayDriveSeconds(legs, dayStops)
            val dayLingerMinutes = dayStops.sumOf { it.dwellMinutes ?: 0 }
            // The per-day totals line is written only for all-day exports, because a single-day
            // export already has its totals in the header.
            if (selectedDay <= 0) {
                sb.append(
                    formatDayTotalsLine(app, dayMeters / 1000.0, dayDriveSeconds, dayLingerMinutes, dayStops.size),
                ).append('\n')
            }
            dayStops.forEachIndexed { index, s ->
                if (index > 0) {
                    val prev = dayStops[index - 1]
                    val leg = findLegBetween(legs, prev, s)
                    if (leg != null && isExportLegVisible(leg)) {
                        sb.append(formatExportLegLine(app, leg, modeLabel)).append('\n')
                    }
                }
                val dwell = s.dwellMinutes?.takeIf { it > 0 }?.let {
                    app.getString(R.string.map_export_stop_dwell, it)
                }.orEmpty()
                val tourNum = tourNumberByStopId[s.id] ?: (index + 1)
                sb.append("$tourNum. ${s.name}$dwell").append('\n')
            }
            sb.append('\n')
        }
        // trim drops the blank line left after the last day.
        val text = sb.toString().trim()
        _exportText.value = text
        return text
    }

    private fun dayDistanceMeters(
        routeDayMeters: Int?,
        legs: List<TourMapApi.TourRouteLegDto>,
        dayStops: List<PlaceEntity>,
    ): Int {
        // The route's own day distance is used first, then the summed legs between consecutive
        // stops, then each stop's stored travel distance.
        if (routeDayMeters != null && routeDayMeters > 0) return routeDayMeters
        val exportLegs = consecutiveDayLegs(legs, dayStops)
        val fromLegs = exportLegs.sumOf { it.distanceMeters }
        if (fromLegs > 0) return fromLegs
        return dayStops.mapNotNull { it.travelDistanceM?.toInt() }.sum()
    }

    private fun dayDriveSeconds(
        legs: List<TourMapApi.TourRouteLegDto>,
        dayStops: List<PlaceEntity>,
    ): Double {
        val exportLegs = consecutiveDayLegs(legs, dayStops)
        val fromLegs = exportLegs.sumOf { it.durationSeconds }
        // Without leg durations, the stops' stored travel durations are summed instead. A zero
        // total from the legs counts as missing.
        if (fromLegs > 0.0) return fromLegs
        return dayStops.mapNotNull { it.travelDurationS }.sum()
    }
}
