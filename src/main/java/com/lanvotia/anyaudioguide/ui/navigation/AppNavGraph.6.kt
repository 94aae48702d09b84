package com.lanvotia.anyaudioguide.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.lanvotia.anyaudioguide.ui.account.AccountPausedOverlay
import com.lanvotia.anyaudioguide.ui.guide.reportHelpBody
import com.lanvotia.anyaudioguide.ui.guide.reportHelpSubject
import com.lanvotia.anyaudioguide.ui.trip.CreateTourScreen
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

@Composable
fun AppNavGraph(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Called outside the NavHost, so this ViewModel belongs to the graph's owner and the same
    // instance serves every destination here, not one per back stack entry.
    val guideViewModel: GuideViewModel = viewModel()

    val accountBusy by guideViewModel.accountBusy.collectAsState()
    val accountPaused by guideViewModel.accountPaused.collectAsState()

    NavHost(
        navController = navController,
        startDestination = "trip_setup",
        modifier = modifier,
    ) {
        composable(
            "${Routes.CREATE_TOUR}?seed={seed}&autoMic={autoMic}&muted={muted}&resumeTripId={resumeTripId}",
            arguments = listOf(
                navArgument("seed") { type = NavType.StringType; defaultValue = "" },
                navArgument("autoMic") { type = NavType.BoolType; defaultValue = true },
                navArgument("muted") { type = NavType.BoolType; defaultValue = false },
                navArgument("resumeTripId") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            // A blank seed means no seed.
            val seed = (entry.arguments?.getString("seed") ?: "").ifBlank { null }
            // Matches the declared default and applies when arguments is null.
            val autoMic = entry.arguments?.getBoolean("autoMic") ?: true
            val muted = entry.arguments?.getBoolean("muted") ?: false
            // Only positive trip ids are resumed.
            val resumeTripId = entry.arguments?.getString("resumeTripId")
                ?.toLongOrNull()
                ?.takeIf { it > 0L }

            // The Box lets the pause overlay draw on top of the screen, because it is placed after
            // CreateTourScreen.
            Box(modifier = Modifier.fillMaxSize()) {
                CreateTourScreen(
                    onBack = { navController.popBackStack() },
                    onTripCreated = { tripId ->
                        guideViewModel.selectTrip(tripId) {
                            // Navigation runs from the callback given to selectTrip rather than
                            // right after the trip is created.
                            navController.navigate("active_trip") {
                                // Clears every entry above trip_setup, including this screen, so
                                // Back from active_trip returns to trip_setup and not to tour
                                // creation.
                                popUpTo("trip_setup")
                                // Stops repeated callbacks from stacking several active_trip
                                // entries.
                                launchSingleTop = true
                            }
                        }
                    },
                    resumeTripId = resumeTripId,
                    onOpenProfile = {
                        navController.navigate("profile") {
                            launchSingleTop = true
                            // Keeps trip_setup itself on the stack, so profile sits directly above
                            // it.
                            popUpTo("trip_setup") { inclusive = false }
                        }
                    },
                    onOpenSettings = { navController.navigate("settings") },
                    onReportMessage = { msg ->
                        navController.navigate(
                            Routes.help(
                                reportHelpSubject(msg, context),
                                reportHelpBody(msg, context, null),
                            ),
                        )
                    },
                    seed = seed,
                    autoMic = autoMic,
                    muted = muted,
                )
                // Shows the overlay while the account is paused and removes it when the collected
                // state turns false.
                if (accountPaused) {
                    AccountPausedOverlay(
                        onReauth = { navController.navigate(Routes.accountReauth("resume")) },
                        busy = accountBusy,
                    )
                }
            }
        }
    }
}

private fun NavArgumentBuilder.longArgument() {
    type = NavType.LongType
    defaultValue = 0L
}

private fun NavArgumentBuilder.firstTextArgument() {
    type = NavType.StringType
    defaultValue = ""
}

private fun NavArgumentBuilder.secondTextArgument() {
    type = NavType.StringType
    defaultValue = ""
}
