package com.lanvotia.anyaudioguide.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lanvotia.anyaudioguide.ui.trip.QuickStartScreen
import com.lanvotia.anyaudioguide.ui.trip.TripSetupScreen
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

/**
 * Maps each trip-setup callback to a navigation action; every route into active_trip is single-top
 * so it never stacks twice.
 */
@Composable
private fun TripSetupDestination(
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    TripSetupScreen(
        onTripStarted = {
            navController.navigate("active_trip") {
                // A repeated start while active_trip is already on top reuses that entry instead
                // of pushing another copy.
                launchSingleTop = true
            }
        },
        onOpenTrip = {
            navController.navigate("active_trip") {
                launchSingleTop = true
            }
        },
        onStartTour = { seed, autoMic, muted ->
            // The seed and the setup-flow toggles ride the nav args through to the tour.
            navController.navigate(
                Routes.createTour(seed, autoMic, muted),
            )
        },
        onOpenTripFromCocityrowRail = { tripId ->
            // Hand the tapped trip's id into the tour flow with no seed.
            navController.navigate(
                Routes.createTour(autoMic = true, muted = false, tripId = tripId),
            )
        },
        onChooseQuickStart = {
            navController.navigate("quick_start")
        },
        onQuickStartSeedChosen = { tripId, opener ->
            // Arm the spoken opener, then select the trip and open the
            // active-trip map once the selection is done.
            guideViewModel.armQuickStartOpener(tripId, opener)
            guideViewModel.selectTrip(tripId) {
                // With no popUpTo here, back from the map returns to trip setup.
                navController.navigate("active_trip") {
                    launchSingleTop = true
                }
            }
        },
        onOpenSettings = {
            navController.navigate("settings")
        },
        guideViewModel = guideViewModel,
    )
}

/**
 * Picker screen reached from trip setup; back simply pops to it.
 */
@Composable
private fun QuickStartDestination(
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    QuickStartScreen(
        onBack = {
            navController.popBackStack()
        },
        onSeedChosen = { tripId, opener ->
            guideViewModel.armQuickStartOpener(tripId, opener)
            guideViewModel.selectTrip(tripId) {
                // Runs only when selectTrip calls back, so the map opens with the chosen trip
                // already selected.
                navController.navigate("active_trip") {
                    launchSingleTop = true
                    // Pop back to the trip setup screen so a back-press
                    // from the active-trip map skips the picker.
                    popUpTo("trip_setup")
                }
            }
        },
    )
}

/**
 * The empty default lets a route omit this argument; readers then get "" rather than null.
 */
private fun stringArgumentWithEmptyDefault(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
    navArgument.defaultValue = ""
}

/**
 * When the route omits this flag it reads as true.
 */
private fun trueBoolArgument(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.BoolType
    navArgument.defaultValue = true
}

/**
 * When the route omits this flag it reads as false.
 */
private fun falseBoolArgument(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.BoolType
    navArgument.defaultValue = false
}

private fun otherStringArgumentWithEmptyDefault(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
    navArgument.defaultValue = ""
}
