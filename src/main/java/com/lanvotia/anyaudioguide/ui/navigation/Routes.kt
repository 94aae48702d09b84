/*
 * Holds the app's navigation route strings and builds concrete routes by filling their
 * placeholders. Free-text values are percent-encoded so they survive as query arguments. The
 * builders leave empty strings for absent optional values. The predicates classify the current
 * route so callers can decide whether the tour chat session stays alive or guide audio must stop.
 * keepsTourChatSession reuses tourMap and isProfileTabRoute, so those route shapes stay in
 * agreement.
 */
package com.lanvotia.anyaudioguide.ui.navigation

import android.net.Uri
import java.net.URLEncoder

/**
 * Navigation routes. Handle parameters are composed via [accountConfirm], [authVerify], and
 * [authReset] so `{h}` and the encoded handle stay one contract.
 */
object Routes {
    const val AUTH = "auth"
    const val QUICK_START = "quick_start"
    const val CREATE_TOUR = "create_tour"
    const val TOUR_MAP = "tour_map"
    const val TOUR_SETTINGS = "tour_settings"
    const val EDIT_TOUR = "edit_tour"
    const val ACTIVE_TRIP = "active_trip"
    const val PROFILE = "profile"
    const val SUBSCRIPTION = "subscription"
    const val ALLOWANCE = "profile/allowance"
    const val PROFILE_DETAILS = "profile/details"
    const val PROFILE_PHOTO = "profile/photo"
    const val ACCOUNT_DELETE = "account/delete"
    const val ACCOUNT_REAUTH = "account/reauth?reason={reason}"
    const val ACCOUNT_EMAIL = "account/email"
    const val ACCOUNT_PASSWORD = "account/password"
    const val ACCOUNT_CONFIRM = "account/confirm?h={h}"
    const val HELP = "help"
    const val HELP_ROUTE = "help?subject={subject}&body={body}"
    const val AUTH_VERIFY = "auth/verify?h={h}"
    const val AUTH_RESET = "auth/reset?h={h}"
    const val SAFETY = "profile/safety"
    const val SETTINGS = "settings"
    const val SETTINGS_DEBUG = "settings/debug"
    const val SETTINGS_VOICE = "settings/voice"
    const val SETTINGS_NOTIFICATIONS = "settings/notifications"
    const val TRIP_SETUP = "trip_setup"

    const val EDIT_TOUR_ROUTE = "edit_tour?placeId={placeId}&placeType={placeType}&placeName={placeName}"

    const val TOUR_MAP_ROUTE = "tour_map/{tripId}"

    const val CREATE_TOUR_ROUTE =
        "create_tour?seed={seed}&autoMic={autoMic}&muted={muted}&resumeTripId={resumeTripId}"

    const val PROFILE_PHOTO_ROUTE = "profile/photo?hasAvatar={hasAvatar}"

    fun profilePhoto(hasAvatar: Boolean = false): String =
        PROFILE_PHOTO_ROUTE.replace("{hasAvatar}", hasAvatar.toString())

    fun accountReauth(reason: String): String =
        ACCOUNT_REAUTH.replace("{reason}", reason)

    fun authVerify(handle: String): String =
        AUTH_VERIFY.replace("{h}", Uri.encode(handle))

    fun authReset(handle: String): String =
        AUTH_RESET.replace("{h}", Uri.encode(handle))

    fun accountConfirm(handle: String): String =
        ACCOUNT_CONFIRM.replace("{h}", Uri.encode(handle))

    /**
     * A null seed and a null resumeTripId become empty values rather than the text "null", so
     * createTour() yields create_tour?seed=&autoMic=true&muted=false&resumeTripId=.
     */
    fun createTour(
        seed: String? = null,
        autoMic: Boolean = true,
        muted: Boolean = false,
        resumeTripId: Long? = null,
    ): String =
        CREATE_TOUR_ROUTE
            .replace("{seed}", Uri.encode(seed.orEmpty()))
            .replace("{autoMic}", autoMic.toString())
            .replace("{muted}", muted.toString())
            .replace("{resumeTripId}", resumeTripId?.toString().orEmpty())

    fun tourMap(tripId: Long): String = "tour_map/$tripId"

    fun editTour(
        placeId: Long? = null,
        placeType: String? = null,
        placeName: String? = null,
    ): String {
        // A missing or non-positive id is sent as "0", so the route never carries an empty or
        // negative id; for example, placeId = -5 gives placeId=0.
        val id = placeId?.takeIf { it > 0 }?.toString() ?: "0"
        val type = Routes.urlEncodeQuery(placeType.orEmpty())
        val name = Routes.urlEncodeQuery(placeName.orEmpty())
        return "edit_tour?placeId=$id&placeType=$type&placeName=$name"
    }

    /**
     * URLEncoder does form encoding, which turns spaces into "+"; swapping those for %20 gives
     * query-style encoding, so "Old Town" becomes Old%20Town. A literal plus in the input is
     * already %2B, so only spaces change.
     */
    private fun urlEncodeQuery(value: String): String =
        URLEncoder
            .encode(value, "UTF-8")
            .replace("+", "%20")

    /**
     * True when the current route keeps the tour chat session alive: the active trip screens,
     * tour settings, tour editing, the active trip's map, and — once a session is already
     * active — settings and profile tab routes.
     */
    fun keepsTourChatSession(
        route: String?,
        activeTripId: Long?,
        sessionAlreadyActive: Boolean,
        mapTripId: Long? = null,
    ): Boolean {
        // Without a positive active trip id nothing keeps the session, even on trip screens or
        // when a session is already active.
        if (activeTripId == null || activeTripId <= 0L) {
            return false
        }
        // The route may be the concrete "tour_map/42" built by tourMap, or the "tour_map/{tripId}"
        // pattern; in the second case the separately passed mapTripId must equal the active trip
        // id.
        val onActiveMap =
            route == tourMap(activeTripId) ||
                (route == TOUR_MAP_ROUTE && mapTripId == activeTripId)
        return when {
            route == ACTIVE_TRIP -> true
            route == TOUR_SETTINGS -> true
            // A prefix match, so both the bare edit_tour route and the parameterised
            // EDIT_TOUR_ROUTE count.
            route?.startsWith(EDIT_TOUR) == true -> true
            onActiveMap -> true
            // Settings and profile-tab routes only keep a session that is already active, so
            // reaching them never starts one. The prefix also covers settings/debug,
            // settings/voice and settings/notifications.
            sessionAlreadyActive && route?.startsWith(SETTINGS) == true -> true
            sessionAlreadyActive && isProfileTabRoute(route) -> true
            else -> false
        }
    }

    /**
     * True when in-app guide audio should stop entirely (Quick Start / Create tour routes).
     */
    fun pausesGuidePlayback(route: String?): Boolean =
        when {
            route.isNullOrBlank() -> false
            // startsWith also matches parameterised forms such as create_tour?seed=..., while a
            // blank or null route never pauses playback.
            route == QUICK_START || route.startsWith(QUICK_START) -> true
            route == CREATE_TOUR || route.startsWith(CREATE_TOUR) -> true
            else -> false
        }

    fun isProfileTabRoute(route: String?): Boolean =
        when {
            route.isNullOrBlank() -> false
            route == PROFILE -> true
            route.startsWith("profile/") -> true
            route == HELP || route.startsWith(HELP) -> true
            route == SUBSCRIPTION || route == ALLOWANCE -> true
            // Covers every account/ route, including account/reauth?reason=... and
            // account/confirm?h=....
            route.startsWith("account/") -> true
            else -> false
        }

    fun help(subject: String = "", body: String = ""): String =
        HELP_ROUTE
            .replace("{subject}", Uri.encode(subject))
            .replace("{body}", Uri.encode(body))
}
