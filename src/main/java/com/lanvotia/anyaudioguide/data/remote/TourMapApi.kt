/*
 * Wraps the backend's map endpoints in suspend methods. Each one builds a URL from the auth
 * repository's API root, sends it through the authorized HTTP client inside call, and decodes the
 * returned text with a lenient Json instance. Trip-scoped methods first look up the local trip's
 * server id through serverTripId, so the trip must exist locally and carry a server id before any
 * request is made. call turns ApiException and non-2xx statuses into MapApiException, and the two
 * write-back methods then hand the decoded places to TripRepository.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLParameter
import io.ktor.client.request.setBody
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Map-side calls to the app's backend: place search and details, nearby places, stop geocoding,
 * routes and travel modes. Trip-scoped calls take the local trip id and need the trip to have a
 * server id; otherwise they fail with [MapApiError.NotSynced]. Geocoding and schedule rebuilds
 * write the server's stops back to the local trip.
 */
@Singleton
class TourMapApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val auth: AuthRepository,
    private val authorizedHttp: AuthorizedHttp,
    private val tripRepository: TripRepository,
    private val log: AppLogger,
) {
    /**
     * Unknown response keys are skipped, and null properties are left out of encoded request
     * bodies rather than written as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Carried inside MapApiException so callers can tell an unsynced trip or a 401 response apart
     * from every other failure.
     */
    sealed class MapApiError {
        /** The trip has no server copy yet, or the user is signed out. */
        data object NotSynced : MapApiError()
        /**
         * detail holds the server's error text, the ApiException message, the event name, or the
         * generic fallback, as chosen in call.
         */
        data class Failed(val detail: String) : MapApiError()
    }

    /**
     * The message appends the HTTP status when known, so Failed("Not found") with status 404 reads
     * "Not found (404)". NotSynced always uses its fixed text.
     */
    class MapApiException(val error: MapApiError, val status: Int? = null) : Exception(
        when (error) {
            MapApiError.NotSynced -> "Tour is not synced with the server"
            is MapApiError.Failed -> if (status != null) "${error.detail} ($status)" else error.detail
        },
    )

    /**
     * One coordinate pair, sent as a location or display-region bias in autocomplete requests.
     */
    @Serializable
    data class PlaceBias(val latitude: Double, val longitude: Double)

    /**
     * A place from autocomplete or details; every field has a default, so sparse responses still
     * decode.
     */
    @Serializable
    data class PlaceHit(
        @SerialName("place_id") val placeId: String? = null,
        @SerialName("display_name") val displayName: String = "",
        @SerialName("formatted_address") val formattedAddress: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        @SerialName("opening_hours") val openingHours: String? = null,
    )

    @Serializable
    data class AutocompleteResponse(val results: List<PlaceHit> = emptyList())

    /**
     * Missing coordinates decode as 0.0 and a missing distance as 0 metres.
     */
    @Serializable
    data class NearbyPlace(
        @SerialName("place_id") val placeId: String? = null,
        val name: String = "",
        val address: String = "",
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        @SerialName("distance_m") val distanceM: Int = 0,
    )

    @Serializable
    data class NearbyResponse(val places: List<NearbyPlace> = emptyList())

    /**
     * Also decoded from the rebuild-schedule response; changed defaults to false and places to
     * empty when absent.
     */
    @Serializable
    data class GeocodeResult(val changed: Boolean = false, val places: List<PlaceDto> = emptyList())

    /**
     * available defaults to true, so a quote without that field counts as available.
     */
    @Serializable
    data class RouteModeQuoteDto(
        val mode: String = "",
        val label: String = "",
        val available: Boolean = true,
        @SerialName("distance_meters") val distanceMeters: Int = 0,
        @SerialName("duration_seconds") val durationSeconds: Double = 0.0,
    )

    @Serializable
    data class RouteModesResponse(val modes: List<RouteModeQuoteDto> = emptyList())

    @Serializable
    data class TourRouteSummaryDto(
        @SerialName("distance_meters") val distanceMeters: Int = 0,
        @SerialName("duration_seconds") val durationSeconds: Double = 0.0,
        @SerialName("stop_count") val stopCount: Int = 0,
    )

    /**
     * Unlike the summary's totals, per-day totals are nullable, so a day without values keeps null
     * rather than 0.
     */
    @Serializable
    data class TourRouteDayDto(
        val index: Int = 0,
        @SerialName("distance_meters") val distanceMeters: Int? = null,
        @SerialName("duration_seconds") val durationSeconds: Double? = null,
    )

    @Serializable
    data class TourRouteLegDto(
        @SerialName("from_stop_id") val fromStopId: Long = 0,
        @SerialName("to_stop_id") val toStopId: Long = 0,
        @SerialName("from_name") val fromName: String = "",
        @SerialName("to_name") val toName: String = "",
        @SerialName("distance_meters") val distanceMeters: Int = 0,
        @SerialName("duration_seconds") val durationSeconds: Double = 0.0,
        val polyline: String? = null,
    )

    /** The stop the tour goes to next; [seq] is its position in the route, counted from 1. */
    @Serializable
    data class TourRouteNextStopDto(val seq: Int = 0, val name: String = "")

    /**
     * Every field has a default, so an empty JSON object decodes to a route with no summary, days,
     * legs or polyline.
     */
    @Serializable
    data class TourRouteDto(
        val mode: String = "",
        @SerialName("stop_revision") val stopRevision: Int = 0,
        val summary: TourRouteSummaryDto? = null,
        val days: List<TourRouteDayDto> = emptyList(),
        val legs: List<TourRouteLegDto> = emptyList(),
        val polyline: String? = null,
        @SerialName("next_stop") val nextStop: TourRouteNextStopDto? = null,
        @SerialName("computed_at") val computedAt: String? = null,
        @SerialName("expires_at") val expiresAt: String? = null,
    )

    @Serializable
    data class RoutePoint(val name: String, val lat: Double, val lon: Double)

    @Serializable
    data class RoutePreviewResponse(val prompt_block: String = "")

    /**
     * Only encoded, never decoded; because explicitNulls is off, a null session token is left out
     * of the body.
     */
    @Serializable
    private data class AutocompleteRequest(
        val query: String,
        @SerialName("location_biases") val locationBiases: List<PlaceBias>,
        @SerialName("display_region_bias") val displayRegionBias: List<PlaceBias>,
        @SerialName("session_token") val sessionToken: String?,
    )

    @Serializable
    private data class RoutePreviewRequest(val mode: String, val traffic: Boolean, val points: List<RoutePoint>)

    @Serializable
    private data class TransportRequest(@SerialName("transport_mode") val transportMode: String)

    @Serializable
    private data class RebuildScheduleRequest(val day: Int, val mode: String)

    /**
     * Only biases is sent as location_biases. It defaults to locationBiases, so passing either one
     * works, and an explicit biases wins over locationBiases.
     */
    suspend fun autocompletePlaces(
        query: String,
        locationBiases: List<PlaceBias> = emptyList(),
        biases: List<PlaceBias> = locationBiases,
        displayRegionBias: List<PlaceBias> = emptyList(),
        sessionToken: String? = null,
    ): AutocompleteResponse {
        val body = AutocompleteRequest(query, biases, displayRegionBias, sessionToken)
        return call("places_autocomplete") {
            authorizedHttp.post("${auth.apiRoot()}v1/places/autocomplete") {
                setBody(TextContent(json.encodeToString(AutocompleteRequest.serializer(), body), ContentType.Application.Json))
            }
        }.let { json.decodeFromString(AutocompleteResponse.serializer(), it) }
    }

    suspend fun placeDetails(placeId: String, sessionToken: String? = null): PlaceHit {
        // With a token "abc" the suffix is "&session_token=abc"; without a token the suffix is
        // empty. The token and the place id are both URL-encoded.
        val token = sessionToken?.let { "&session_token=${it.encodeURLParameter()}" }.orEmpty()
        return call("places_details") {
            authorizedHttp.get("${auth.apiRoot()}v1/places/details?place_id=${placeId.encodeURLParameter()}$token")
        }.let { json.decodeFromString(PlaceHit.serializer(), it) }
    }

    suspend fun nearbyPlaces(lat: Double, lng: Double): List<NearbyPlace> =
        call("places_nearby") {
            // The coordinates go into the query through Double's default toString without URL
            // encoding, and only the places list is returned.
            authorizedHttp.get("${auth.apiRoot()}v1/places/nearby?lat=$lat&lng=$lng")
        }.let { json.decodeFromString(NearbyResponse.serializer(), it).places }

    /** Geocodes the trip's stops on the server and stores the returned coordinates locally. */
    suspend fun geocodeStops(tripId: Long): GeocodeResult {
        // The server id is resolved first, so an unsynced trip throws NotSynced before any network
        // call is made.
        val serverId = serverTripId(tripId)
        val result = call("geocode_stops") {
            authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverId/geocode")
        }.let { json.decodeFromString(GeocodeResult.serializer(), it) }
        // The returned places are merged into the local stops even when changed is false.
        tripRepository.mergeStopPlaceCoordsFromRemote(tripId, result.places)
        return result
    }

    suspend fun getRouteModes(tripId: Long): RouteModesResponse {
        val serverId = serverTripId(tripId)
        return call("route_modes") {
            authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverId/route-modes")
        }.let { json.decodeFromString(RouteModesResponse.serializer(), it) }
    }

    /**
     * Only the status matters here; a 2xx body is read by call and then discarded.
     */
    suspend fun patchTransport(tripId: Long, mode: String) {
        val serverId = serverTripId(tripId)
        call("patch_transport") {
            authorizedHttp.patch("${auth.apiRoot()}v1/trips/$serverId/transport") {
                setBody(TextContent(json.encodeToString(TransportRequest.serializer(), TransportRequest(mode)), ContentType.Application.Json))
            }
        }
    }

    /** [dayKey] is a day number or "all". */
    suspend fun getTourRoute(tripId: Long, dayKey: String, mode: String): TourRouteDto {
        val serverId = serverTripId(tripId)
        return call("tour_route") {
            // dayKey and mode are URL-encoded, so "all" passes through unchanged, and spaces or
            // ampersands cannot break the query.
            authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverId/route?day=${dayKey.encodeURLParameter()}&mode=${mode.encodeURLParameter()}")
        }.let { json.decodeFromString(TourRouteDto.serializer(), it) }
    }

    suspend fun routePreview(tripId: Long, mode: String, traffic: Boolean, points: List<RoutePoint>): RoutePreviewResponse {
        val serverId = serverTripId(tripId)
        val body = RoutePreviewRequest(mode, traffic, points)
        return call("route_preview") {
            authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverId/route-preview") {
                setBody(TextContent(json.encodeToString(RoutePreviewRequest.serializer(), body), ContentType.Application.Json))
            }
        }.let { json.decodeFromString(RoutePreviewResponse.serializer(), it) }
    }

    /** Rebuilds [day]'s schedule for [mode] on the server and stores the returned stops locally. */
    suspend fun rebuildSchedule(tripId: Long, day: Int, mode: String) {
        val serverId = serverTripId(tripId)
        val body = RebuildScheduleRequest(day, mode)
        val result = call("rebuild_schedule") {
            authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverId/rebuild-schedule") {
                setBody(TextContent(json.encodeToString(RebuildScheduleRequest.serializer(), body), ContentType.Application.Json))
            }
        }.let { json.decodeFromString(GeocodeResult.serializer(), it) }
        // Local stops are replaced only when the server returned at least one place; an empty list
        // leaves them as they were.
        if (result.places.isNotEmpty()) tripRepository.replaceStopPlacesFromRemote(tripId, result.places)
    }

    /**
     * Throws NotSynced when the local trip is missing or has no server id.
     */
    private suspend fun serverTripId(tripId: Long): Long =
        tripRepository.getTrip(tripId)?.serverTripId ?: throw MapApiException(MapApiError.NotSynced)

    /** Runs [request]; a 2xx gives the body text, a 401 [MapApiError.NotSynced], anything else [MapApiError.Failed]. */
    private suspend fun call(event: String, request: suspend () -> HttpResponse): String {
        // Only ApiException is caught and rewrapped with its status code; any other exception
        // propagates unchanged.
        val response = try {
            request()
        } catch (e: ApiException) {
            log.warn(AppLogger.Area.NETWORK, "${event}_fail", e.message ?: "error")
            throw MapApiException(MapApiError.Failed(e.message ?: event), e.statusCode)
        }
        val status = response.status.value
        // The body is read before the status check so that error responses can supply their own
        // detail text.
        val text = response.bodyAsText()
        if (status in 200..299) return text
        log.warn(AppLogger.Area.NETWORK, "${event}_fail", "status=$status")
        // A 401 is reported as NotSynced, the same error as a trip without a server id, but with
        // the status attached.
        if (status == 401) throw MapApiException(MapApiError.NotSynced, status)
        // Reads a string under "error" from a JSON object body; an unparsable body, a non-object
        // body, a non-primitive value or blank text falls back to the generic message. For
        // example, {"error":"Trip locked"} with status 409 gives "Trip locked (409)".
        val detail = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "Map request failed"
        throw MapApiException(MapApiError.Failed(detail), status)
    }
}
