package com.lanvotia.anyaudioguide.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.account.AccountPausedOverlay
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.reportHelpBody
import com.lanvotia.anyaudioguide.ui.guide.reportHelpSubject
import com.lanvotia.anyaudioguide.ui.trip.CreateTourScreen
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

// Edit-trip destination: it reads the active trip, leaves the screen when there is none,
// and otherwise builds the trip editing screen with its navigation callbacks.
@Composable
fun AnimatedContentScope.EditTripEntry(
    guideViewModel: GuideViewModel,
    navController: NavHostController,
    context: Context,
    accountPaused: State<Boolean>,
    accountBusy: State<Boolean>,
    editEntry: NavBackStackEntry,
) {
    val activeTrip by guideViewModel.activeTrip.collectAsStateWithLifecycle()
    // A local copy lets the null check smart-cast, which the delegated property can't.
    val trip = activeTrip
    // Missing arguments fall back to 0 and empty strings instead of failing.
    val editPlaceId = editEntry.arguments?.getLong("placeId") ?: 0L
    val editPlaceType = editEntry.arguments?.getString("placeType") ?: ""
    val editPlaceName = editEntry.arguments?.getString("placeName") ?: ""
    if (trip != null) {
        Box(modifier = Modifier.fillMaxSize()) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onApplyPlan = remember(guideViewModel, navController, context) {
            { newTripId: Long ->
                guideViewModel.applySavedTourPlan(newTripId) {
                    // Leaving and the message happen only when applySavedTourPlan invokes this
                    // callback.
                    navController.popBackStack()
                    guideViewModel.showMessage(
                        context.getString(R.string.msg_plan_saved),
                    )
                }
            }
        }
        val onEndTrip = remember(guideViewModel, navController) {
            {
                guideViewModel.endCurrentTrip {
                    navController.navigate("trip_setup") {
                        // The inclusive pop drops any existing trip_setup and everything above it,
                        // leaving one fresh trip_setup.
                        popUpTo("trip_setup") { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
        }
        val onProfile = remember(navController) {
            {
                navController.navigate("profile") {
                    launchSingleTop = true
                    // Keeps trip_setup but clears the screens above it, including this one.
                    popUpTo("trip_setup") { inclusive = false }
                }
            }
        }
        val onSettings = remember(navController) { { navController.navigate("settings") } }
        // Keyed on trip so the help body uses the current trip's serverTripId, not one captured
        // earlier.
        val onSendHelp = remember(navController, context, trip) {
            { msg: ChatMessageItem ->
                navController.navigate(
                    Routes.help(
                        subject = reportHelpSubject(msg, context),
                        body = reportHelpBody(msg, context, trip.serverTripId),
                    ),
                )
            }
        }
        CreateTourScreen(
            onBack = onBack,
            onSaveTour = onApplyPlan,
            tripId = trip.id,
            onEndTrip = onEndTrip,
            onProfile = onProfile,
            onSettings = onSettings,
            onSupport = onSendHelp,
            placeId = editPlaceId,
            placeType = editPlaceType,
            placeName = editPlaceName,
        )
        // Drawn after the screen inside the Box, so the overlay covers it.
        if (accountPaused.value) {
            val reauthBusy = accountBusy.value
            val onReauth = remember(navController) {
                { navController.navigate(Routes.accountReauth("resume")) }
            }
            AccountPausedOverlay(onReauth = onReauth, busy = reauthBusy)
        }
        }
    } else {
        // Popping inside an effect keeps it out of composition, so recompositions without a trip
        // don't pop again; the Unit key runs it once while this branch stays composed.
        LaunchedEffect(Unit) { navController.popBackStack() }
    }
}
