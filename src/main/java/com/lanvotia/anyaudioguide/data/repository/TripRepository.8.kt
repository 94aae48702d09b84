package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val placeDao: PlaceDao
) {
    /**
     * SITE quick start: a one-stop trip at [title], with the stop pinned to [address] and its
     * coordinates. The tour-start intro is marked as already played.
     */
    suspend fun createSiteQuickStartTrip(
        title: String,
        address: String,
        latitude: Double,
        longitude: Double,
        mapsPlaceId: String?,
        interests: String
    ): Long {
        val cleanTitle = title.trim()
        // Start and end date are both the device's local date in ISO form (yyyy-MM-dd), so this is
        // a one-day trip.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // Blank or whitespace-only interests use the localized default sightseeing interest.
        val cleanInterests = interests.trim().ifEmpty {
            context.getString(R.string.interests_default_sightseeing)
        }
        // The trimmed title is both the only seed stop and the destination.
        val tripId = createTrip(
            title = cleanTitle,
            interests = cleanInterests,
            seedStops = listOf(cleanTitle),
            tripSummary = "Site guide at $cleanTitle.",
            destination = cleanTitle,
            places = "SITE",
            startDate = today,
            endDate = today,
            walkingType = "WALKING"
        )
        // Only the first stop place is pinned and marked CURRENT on day 1. If the new trip has no
        // stop places, nothing is updated and the trip id is still returned.
        getStopPlaces(tripId).firstOrNull()?.let { stop ->
            placeDao.update(
                stop.copy(
                    plannedDate = today,
                    dayNumber = 1,
                    sortOrder = 91,
                    status = "CURRENT",
                    durationMinutes = 90
                )
            )
            // An empty address falls back to the site's title.
            setPlaceAddress(
                tripId = tripId,
                placeId = stop.id,
                addressLine = address.trim().ifEmpty { cleanTitle },
                latitude = latitude,
                longitude = longitude,
                mapsPlaceId = mapsPlaceId
            )
        }
        // This runs whether or not a stop was found.
        tripDao.updateTourStartIntroPlayed(tripId, true)
        return tripId
    }

}
