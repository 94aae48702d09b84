package com.lanvotia.anyaudioguide.ui.navigation

import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.lanvotia.anyaudioguide.ui.auth.AuthScreen
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

/**
 * Receives account flags as State rather than Boolean so each destination reads `.value` inside
 * its own composable. The builder body runs when the graph is built, so a value read there would
 * stay fixed while the destinations recompose with the current flags.
 */
internal fun NavGraphBuilder.appNavGraph(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    guideViewModel: GuideViewModel,
    context: Context,
    accountViewModel: AccountViewModel,
    gate: State<Boolean>,
    accountPaused: State<Boolean>,
    accountBusy: State<Boolean>,
) {
    composable(route = "auth") {
        AuthScreen(authViewModel = authViewModel)
    }

    composable(route = "trip_setup") {
                tripSetupScreen(navController, guideViewModel)
            }

    composable(route = "quick_start") {
                quickStartScreen(navController, guideViewModel)
            }

    // Every query argument has a default, so navigating to plain "create_tour" still matches and
    // each flag arrives as an empty string. autoMic and muted are strings rather than booleans, so
    // the callee must read "" as unset.
    composable(
        route = "create_tour?seed={seed}&autoMic={autoMic}&muted={muted}&resumeTripId={resumeTripId}",
        arguments = listOf(
            navArgument("seed") { type = NavType.StringType; defaultValue = "" },
            navArgument("autoMic") { type = NavType.StringType; defaultValue = "" },
            navArgument("muted") { type = NavType.StringType; defaultValue = "" },
            navArgument("resumeTripId") { type = NavType.StringType; defaultValue = "" },
        ),
    ) {
                // These reads happen during composition, so a change to the paused or busy flags
                // recomposes this destination with the new values.
                createTourScreen(
                    navController = navController,
                    guideViewModel = guideViewModel,
                    context = context,
                    gatePaused = accountPaused.value,
                    gateBusy = accountBusy.value,
                )
            }

    composable(
        route = "edit_tour?placeId={placeId}&placeType={placeType}&placeName={placeName}",
        arguments = listOf(
            navArgument("placeId") { type = NavType.StringType; defaultValue = "" },
            navArgument("placeType") { type = NavType.StringType; defaultValue = "" },
            navArgument("placeName") { type = NavType.StringType; defaultValue = "" },
        ),
    ) {
                editTourScreen(guideViewModel, navController, context, accountPaused.value, accountBusy.value)
            }

    composable(route = "active_trip") {
                activeTripScreen(guideViewModel, navController, accountPaused.value, context, accountBusy.value)
            }

    composable(route = "tour_settings") {
                tourSettingsScreen(navController)
            }

    // tripId is a path argument with no default, so a route without an id segment, such as
    // "tour_map", will not match this destination.
    composable(
        route = "tour_map/{tripId}",
        arguments = listOf(navArgument("tripId") { type = NavType.StringType }),
    ) {
                tourMapScreen(navController, guideViewModel, accountPaused.value, accountBusy.value)
            }

    composable(route = "profile") {
                profileScreen(navController)
            }

    composable(route = "subscription") {
                subscriptionScreen(navController)
            }

    composable(route = "profile/allowance") {
                allowanceScreen(navController)
            }

    composable(route = "profile/details") {
                profileDetailsScreen(navController)
            }

    // Unlike the other flags, hasAvatar is typed as Bool and is false when it is omitted.
    composable(
        route = "profile/photo?hasAvatar={hasAvatar}",
        arguments = listOf(
            navArgument("hasAvatar") { type = NavType.BoolType; defaultValue = false },
        ),
    ) {
                profilePhotoScreen(navController)
            }

    composable(route = "settings") {
                settingsScreen(navController)
            }

    composable(route = "settings/voice") {
                voiceSettingsScreen(navController)
            }

    composable(route = "settings/notifications") {
                notificationsSettingsScreen(navController)
            }

    composable(route = "settings/debug") {
                debugSettingsScreen(navController)
            }

    composable(
        route = "help?subject={subject}&body={body}",
        arguments = listOf(
            navArgument("subject") { type = NavType.StringType; defaultValue = "" },
            navArgument("body") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { helpScreen(navController) }

    composable(route = "profile/safety") {
                safetyScreen(navController)
            }

    composable(
        route = "account/reauth?reason={reason}",
        arguments = listOf(
            navArgument("reason") { type = NavType.StringType; defaultValue = "" },
        ),
    ) {
                reauthScreen(accountViewModel, navController, guideViewModel, context)
            }

    composable(route = "account/password") {
                passwordScreen(accountViewModel, navController)
            }

    composable(route = "account/email") {
                emailScreen(accountViewModel, navController)
            }

    composable(route = "account/delete") {
                deleteAccountScreen(accountViewModel, navController)
            }

    // The same optional "h" argument with an empty default appears on verify, reset and confirm. A
    // link that omits it still opens the screen with "".
    composable(
        route = "auth/verify?h={h}",
        arguments = listOf(navArgument("h") { type = NavType.StringType; defaultValue = "" }),
    ) {
        // gate is handed over as State, so the verify screen reads the current value rather than a
        // copy taken when the graph was built.
        verifyScreen(gate, navController, authViewModel)
    }

    composable(
        route = "auth/reset?h={h}",
        arguments = listOf(navArgument("h") { type = NavType.StringType; defaultValue = "" }),
    ) { resetScreen(navController, authViewModel) }

    composable(
        route = "account/confirm?h={h}",
        arguments = listOf(navArgument("h") { type = NavType.StringType; defaultValue = "" }),
    ) { confirmScreen(navController) }
}
