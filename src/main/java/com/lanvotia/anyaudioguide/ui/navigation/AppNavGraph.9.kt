package com.lanvotia.anyaudioguide.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

@Composable
fun AppNavGraph(
    modifier: Modifier = Modifier,
) {
    val navController = rememberNavController()
    // Created outside NavHost, so this view model belongs to the enclosing owner rather than to
    // any back stack entry. Every destination shares this one instance.
    val guideViewModel = hiltViewModel<GuideViewModel>()
    val accountPaused by guideViewModel.accountPaused.collectAsState()
    val accountBusy by guideViewModel.accountBusy.collectAsState()

    NavHost(
        navController = navController,
        startDestination = Routes.SPLASH,
        modifier = modifier,
    ) {
        composable(Routes.TOUR_MAP) {
            // Falls back to 0L when the entry carries no arguments.
            val tripId = it.arguments?.getLong("tripId") ?: 0L

            // Children of a Box are drawn in order, so the overlay declared after the map sits
            // above it.
            Box(modifier = Modifier.fillMaxSize()) {
                // The free-text send is passed to the graph-level view model before popBackStack
                // removes this entry.
                com.lanvotia.anyaudioguide.ui.map.TourMapScreen(
                    tripId = tripId,
                    onDone = { navController.popBackStack() },
                    onSettings = { navController.navigate("settings") },
                    onSendFreeTextMessage = { message ->
                        guideViewModel.sendTextMessage(message)
                        navController.popBackStack()
                        Unit
                    },
                    onQueueRoutePreviewBlock = { block ->
                        guideViewModel.queueRoutePreviewBlock(block)
                        Unit
                    },
                    onEditPlace = { poi ->
                        navController.navigate(Routes.editTour(poi.serverPlaceId, poi.type, poi.name))
                        Unit
                    },
                )

                // Covers the map while the account is paused.
                if (accountPaused) {
                    com.lanvotia.anyaudioguide.ui.account.AccountPausedOverlay(
                        onReactivate = {
                            navController.navigate(Routes.accountReauth("resume"))
                        },
                        isBusy = accountBusy,
                    )
                }
            }
        }
    }
}
