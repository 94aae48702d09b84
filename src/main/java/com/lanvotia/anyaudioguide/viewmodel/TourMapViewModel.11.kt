package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.dto.ItineraryPinDto
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import com.lanvotia.anyaudioguide.map.GoogleMapsDirLinks
import com.lanvotia.anyaudioguide.map.ItineraryDay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class TourMapViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Preferred navigation package reads and writes are keyed by this id.
     */
    private var tripId: Long = 0L

    private val appSettings = AppSettingsRepository(application)
    private val authRepository = AuthRepository(application)

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _addresses = MutableStateFlow<List<TripAddressEntity>>(emptyList())
    private val _pins = MutableStateFlow<List<ItineraryPinDto>>(emptyList())
    private val _dayLinks = MutableStateFlow<List<GoogleMapsDirLinks.DayRouteLink>>(emptyList())
    private val _message = MutableStateFlow<String?>(null)
    private val _selectedDay = MutableStateFlow(0)
    private val _travelMode = MutableStateFlow("driving")
    private val _route = MutableStateFlow<TourMapApi.TourRouteDto?>(null)
    private val _routeUnavailableHint = MutableStateFlow<String?>(null)
    private val _tripTitle = MutableStateFlow("")

    private val _tripStartDate = MutableStateFlow<String?>(null)
    private val tripStartDate: StateFlow<String?> = _tripStartDate

    fun shareIntent(): Intent {
        val text = buildExportText()
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, exportTitle())
            putExtra(Intent.EXTRA_TEXT, text)
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun preferredNavPackage(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // The callback runs inside a viewModelScope coroutine after the stored value is read.
            onResult(appSettings.getPreferredNavPackage(tripId))
        }
    }

    fun setPreferredNavPackage(pkg: String?) {
        viewModelScope.launch {
            appSettings.setPreferredNavPackage(tripId, pkg)
        }
    }

    /** Map points from the trip stops, or from the itinerary pins when no stop has coordinates. */
    private fun namedPoints(): List<GoogleMapsDirLinks.NamedPoint> {
        val stopPoints =
            _stops.value.mapNotNull { s ->
                val lat = pinLat(s, _addresses.value) ?: return@mapNotNull null
                val lng = pinLng(s, _addresses.value) ?: return@mapNotNull null
                GoogleMapsDirLinks.NamedPoint(
                    label = s.name,
                    lat = lat,
                    lng = lng,
                    day = itineraryDay(s),
                )
            }
        // Stops that lack either coordinate are skipped, so pins are used only when no stop yields
        // both.
        if (stopPoints.isNotEmpty()) return stopPoints
        return _pins.value.mapNotNull { p ->
            val lat = p.latitude ?: return@mapNotNull null
            val lng = p.longitude ?: return@mapNotNull null
            GoogleMapsDirLinks.NamedPoint(
                label = p.label,
                lat = lat,
                lng = lng,
                day = p.day,
            )
        }
    }

    private fun rebuildLinks() {
        // The "none" mode produces no direction links at all, whatever day is selected.
        if (isNonRoutableTravelMode()) {
            _dayLinks.value = emptyList()
            return
        }
        val day = _selectedDay.value
        val filtered =
            namedPoints().filter { point ->
                day == 0 || point.day == day
            }
        _dayLinks.value =
            GoogleMapsDirLinks.buildDayLinks(
                getApplication<Application>().resources,
                filtered,
                _travelMode.value,
            )
    }

    private fun isNonRoutableTravelMode(): Boolean =
        _travelMode.value.equals("none", ignoreCase = true)

    /**
     * Drops the route, sets the hint text and clears links together, so no stale route or links
     * stay visible.
     */
    private fun clearRouteForNonRoutableMode() {
        _route.value = null
        _routeUnavailableHint.value = getApplication<Application>().getString(R.string.msg_air_sea_not_routed)
        _dayLinks.value = emptyList()
    }

    fun placePhotoApiRoot(): String = authRepository.apiRoot()

    suspend fun placePhotoBearer(): String? = authRepository.bearerAccessToken()

    private fun itineraryDay(s: PlaceEntity): Int = itineraryDay(s, _tripStartDate.value)

    private fun consecutiveDayLegs(
        legs: List<TourMapApi.TourRouteLegDto>,
        dayStops: List<PlaceEntity>,
    ): List<TourMapApi.TourRouteLegDto> =
        dayStops.zipWithNext().mapNotNull { (from, to) ->
            findLegBetween(legs, from, to)
        }

    private fun formatDayTotalsLine(
        app: Application,
        km: Double,
        driveSeconds: Double,
        lingerMin: Int,
        stopCount: Int,
    ): String {
        val parts = mutableListOf<String>()
        // The 0.05 threshold keeps near-zero distance and drive time out of the line; the stop
        // count is always added, so the joined text is never empty.
        if (km > 0.05) {
            parts.add(app.getString(R.string.map_stat_km, km))
        }
        if (driveSeconds > 0.05) {
            parts.add(formatExportDuration(app, driveSeconds))
        }
        if (lingerMin > 0) {
            parts.add(app.getString(R.string.map_export_linger_min, lingerMin))
        }
        parts.add(
            app.resources.getQuantityString(
                R.plurals.map_stop_count,
                stopCount,
                stopCount,
            ),
        )
        return app.getString(
            R.string.map_export_day_totals_line,
            parts.joinToString(" \u00b7 "),
        )
    }

    private fun formatExportLegLine(
        app: Application,
        leg: TourMapApi.TourRouteLegDto,
        mode: String,
    ): String {
        val dist =
            if (leg.distanceMeters > 0) {
                // Meters to kilometers, e.g. 2500 m gives 2.5.
                app.getString(R.string.map_stat_km, leg.distanceMeters / 1000.0)
            } else {
                app.getString(R.string.map_stat_dash)
            }
        val transit =
            app.getString(
                R.string.map_leg_transit,
                dist,
                formatExportDuration(app, leg.durationSeconds),
                mode,
            )
        return app.getString(R.string.map_export_leg_arrow, transit)
    }

    /** Matches by server stop ids first, then falls back to case-insensitive stop names. */
    private fun findLegBetween(
        legs: List<TourMapApi.TourRouteLegDto>,
        from: PlaceEntity,
        to: PlaceEntity,
    ): TourMapApi.TourRouteLegDto? {
        val fromId = from.serverPlaceId
        val toId = to.serverPlaceId
        if (fromId != null && toId != null) {
            // An id match is tried only when both stops have server ids. With no id match, the
            // case-insensitive name match is still used.
            legs.firstOrNull { it.fromStopId == fromId && it.toStopId == toId }?.let { return it }
        }
        return legs.firstOrNull {
            it.fromName.equals(from.name, ignoreCase = true) &&
                it.toName.equals(to.name, ignoreCase = true)
        }
    }

    private fun isExportLegVisible(leg: TourMapApi.TourRouteLegDto): Boolean =
        leg.distanceMeters > 0 || leg.durationSeconds > 0.05

    private fun formatTravelModeLabel(mode: String): String =
        when (mode.trim().uppercase(Locale.ROOT)) {
            "TRAIN", "TRANSIT", "PUBLIC_TRANSPORT" -> "transit"
            "PLANE", "FLIGHT", "FLY" -> "flight"
            "BOAT", "FERRY", "SHIP" -> "ferry"
            "NONE" -> "none"
            "BICYCLE", "BICYCLING", "CYCLING", "BIKE" -> "cycling"
            "DRIVE", "DRIVING", "CAR" -> "driving"
            "WALK", "WALKING" -> "walking"
            else -> mode.ifBlank { "driving" }.lowercase(Locale.ROOT)
        }

    private fun formatExportDuration(
        app: Application,
        seconds: Double,
    ): String {
        // Zero or negative durations still render as the minutes form with 0 rather than being
        // hidden.
        if (seconds <= 0.0) {
            return app.getString(R.string.map_export_duration_m, 0)
        }
        // Truncates to whole minutes: 119 s gives 1 min, 7200 s gives the hours-only form with 2,
        // and 5430 s (90 min) gives the hours-and-minutes form with 1 and 30.
        val totalMinutes = (seconds / 60.0).toInt()
        return when {
            totalMinutes >= 60 && totalMinutes % 60 == 0 ->
                app.getString(R.string.map_export_duration_h, totalMinutes / 60)
            totalMinutes >= 60 ->
                app.getString(
                    R.string.map_export_duration_hm,
                    totalMinutes / 60,
                    totalMinutes % 60,
                )
            else -> app.getString(R.string.map_export_duration_m, totalMinutes)
        }
    }

    fun exportTitle(): String {
        val ctx = getApplication<Application>()
        // A blank title falls back to the generic tour name before being placed into the export
        // title format.
        val title = _tripTitle.value.ifBlank { ctx.getString(R.string.map_export_tour_fallback) }
        return ctx.getString(R.string.map_export_title, title)
    }

companion object {
        fun itineraryDay(
            s: PlaceEntity,
            tripStartDate: String?,
        ): Int = ItineraryDay.resolve(s.day, s.arriveDate, tripStartDate)

        fun stopRouteSignature(rows: List<PlaceEntity>): List<Long> =
            rows.map { it.serverPlaceId ?: it.id }
    }
}
