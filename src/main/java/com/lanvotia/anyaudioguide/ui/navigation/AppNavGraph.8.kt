package com.lanvotia.anyaudioguide.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.account.AccountPausedOverlay
import com.lanvotia.anyaudioguide.ui.guide.ActiveTripScreen
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.reportHelpBody
import com.lanvotia.anyaudioguide.ui.guide.reportHelpSubject
import com.lanvotia.anyaudioguide.ui.settings.TourSettingsScreen
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

/**
 * Hosts the active trip screen and sends its callbacks to navigation routes. The back stack entry
 * is not read.
 */
@Composable
private fun AnimatedContentScope.ActiveTripRoute(
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    accountPaused: State<Boolean>,
    accountBusy: State<Boolean>,
    context: Context,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // The Box lets the paused overlay stack over the trip screen.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ActiveTripScreen(
            guideViewModel = guideViewModel,
            onEditTour = {
                // Ignored while a trip is still being opened.
                if (!guideViewModel.tripOpenProgress.value.active) {
                    // Paused state is read at tap time, so a paused account gets a message instead
                    // of the edit screen.
                    if (accountPaused.value) {
                        guideViewModel.showMessage(
                            context.getString(R.string.nav_account_paused_edit_tour),
                        )
                    } else {
                        navController.navigate(Routes.editTour())
                    }
                }
            },
            onTourSettings = { navController.navigate("tour_settings") },
            onSettings = { navController.navigate("settings") },
            onSubscription = { navController.navigate("subscription") },
            onReportUser = { displayName, userId, serverTripId ->
                val tripBit = serverTripId?.takeIf { it > 0L }?.let {
                    // Only positive server trip ids add the trip line. For null, zero or negative
                    // ids the body still gets this argument, so the body string always takes the
                    // same number of arguments.
                    context.getString(R.string.user_safety_report_trip_bit, it)
                }.orEmpty()
                navController.navigate(
                    Routes.help(
                        prefillSubject = context.getString(R.string.user_safety_report_subject, displayName),
                        prefillDetails = context.getString(
                            R.string.user_safety_report_body_prefill,
                            displayName,
                            userId,
                            tripBit,
                        ),
                    ),
                )
            },
            onReportMessage = { msg: ChatMessageItem ->
                val trip = guideViewModel.activeTrip.value
                navController.navigate(
                    Routes.help(
                        prefillSubject = reportHelpSubject(msg, context),
                        prefillDetails = reportHelpBody(msg, context, trip?.serverTripId),
                    ),
                )
            },
            onOpenTripSetup = {
                guideViewModel.clearGuideChatResume()
                // Reuse an existing trip setup entry; only push a new one if none is on the stack.
                if (!navController.popBackStack("trip_setup", inclusive = false)) {
                    // Reached only when popBackStack found no trip_setup entry and left the stack
                    // unchanged.
                    navController.navigate("trip_setup") {
                        launchSingleTop = true
                    }
                }
            },
        )
        // Declared after the screen in the same Box, so the overlay draws on top of it while the
        // account is paused.
        if (accountPaused.value) {
            AccountPausedOverlay(
                onReauth = { navController.navigate(Routes.accountReauth("resume")) },
                isBusy = accountBusy.value,
            )
        }
    }
}

@Composable
private fun AnimatedContentScope.TourSettingsRoute(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    TourSettingsScreen(
        onBack = { navController.popBackStack() },
    )
}

/** Declares a navigation argument as a Long. */
private fun NavArgumentBuilder.longArgumentType() {
    // Routes that use this builder read the argument as a Long.
    type = NavType.LongType
}
