package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.domain.model.ArtworkRefreshPolicy

// Re-reads the trip and runs whichever of the ensure/review passes are due.
// Returns true when the graphic id changed, or when ensure ran for a trip
// that still has no graphic name; false when the trip is missing, has no
// server id, or ensure fails.
internal suspend fun tripArtworkChanged(
    graphicsRepository: GraphicsRepository,
    listed: TripEntity,
    now: Long,
): Boolean {
    // Reads the stored trip by id; the listed copy supplies only the id.
    val trip = graphicsRepository.currentTrip(listed.id) ?: return false
    val serverId = trip.serverTripId ?: return false
    var graphicId = trip.graphicId
    // Computed once from the stored trip, so reviewDue sees the state before ensure, even if
    // ensure just created a graphic.
    val hasGraphic = !trip.graphicPublicId.isNullOrBlank()
    val ensureDue = ArtworkRefreshPolicy.ensureDue(
        hasGraphic, trip.graphicCheckedAt, trip.graphicFailCount, trip.graphicFailedAt, now,
    )
    // A failed ensure ends the check without running the review.
    val previousGraphic = graphicId
    if (ensureDue) {
        graphicId = graphicsRepository.ensureForLocalTrip(trip.id, serverId)
            ?: return false
    }
    val reviewDue = ArtworkRefreshPolicy.reviewDue(
        hasGraphic, trip.graphicReviewedAt, trip.graphicFailCount, trip.graphicFailedAt, now,
    )
    // Graphic id after any ensure; a review that returns null keeps this value instead of clearing
    // it.
    val id = graphicId
    if (reviewDue) {
        graphicId = graphicsRepository.reviewForLocalTrip(trip.id, serverId) ?: id
    }
    if (graphicId == null || graphicId == previousGraphic) {
        // Unchanged graphic id: still report a change when ensure ran and
        // the trip has no graphic name yet.
        return ensureDue && id != null && trip.graphicName.isNullOrBlank()
    }
    return true
}
