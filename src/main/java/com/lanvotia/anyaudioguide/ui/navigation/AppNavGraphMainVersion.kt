/*
 * Draws a three-tab bottom bar and hosts the app's screens: sign-in with its verify and reset
 * links, trip setup, route preview, the live tour, a full map, tour detail and tour start
 * preferences. Both composables act through the same NavHostController and GuideViewModel, so a
 * tab tap or a screen callback first updates guide state, such as the chat-resume marker, the live
 * session or a pending id, and then navigates. Most moves pair launchSingleTop with popUpTo, so
 * repeated taps do not stack duplicate entries and Back skips screens that were left behind. Some
 * routes are string literals ("trip_setup", "active_trip", "auth", "profile") and others are
 * Routes constants, so renaming a route means changing both kinds.
 */
package com.lanvotia.anyaudioguide.ui.navigation

import android.app.Activity
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Tour
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.auth.AuthLoadingScreen
import com.lanvotia.anyaudioguide.ui.auth.AuthScreen
import com.lanvotia.anyaudioguide.ui.auth.SignupReviewWaitScreen
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import com.lanvotia.anyaudioguide.viewmodel.AuthGateState
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

// The main version's bottom bar and navigation graph, out of the build (build/kept-out.txt): its
// routes (Routes.MAP_PREFIX, ROUTE_PREVIEW, MAP, TOUR_DETAIL, TRIP_START_PREFS, ONBOARDING,
// TOUR_EMPTY, tourDetail) are not in Routes.kt, and its screens (RoutePreviewScreen, ActiveNowScreen,
// MapScreen, TourDetailScreen, TripStartPrefsScreen) and ProvidePurchasePrice exist nowhere.
// AppNavGraph() shows AppBottomBar and appNavGraph, the graph of Routes.kt, instead.

@Composable
private fun MainVersionBottomBar(
    showBottomBar: Boolean,
    currentRoute: String?,
    profileTabSelected: Boolean,
    guideViewModel: GuideViewModel,
    navController: NavHostController,
    activeTrip: TripEntity?,
) {
                // When showBottomBar is false, nothing is emitted, so the Scaffold's bottom slot
                // stays empty.
                if (showBottomBar) {
                    NavigationBar(
                        containerColor = BrandColors.creamDeep,
                    ) {
                        // The Tours tab is selected only on the exact trip_setup route. A tap
                        // while already there does nothing, so a repeated tap neither clears the
                        // chat resume nor rebuilds the screen.
                        NavigationBarItem(
                            selected = currentRoute == "trip_setup",
                            onClick = {
                                if (currentRoute != "trip_setup") {
                                    // This undoes the resume marker that the Tour tab sets with
                                    // persistGuideChatResume, so leaving for Tours drops it before
                                    // the route changes.
                                    guideViewModel.clearGuideChatResume()
                                    navController.navigate("trip_setup") {
                                        // Pops everything down to and including trip_setup, so the
                                        // tab always lands on Tours with nothing above it.
                                        popUpTo("trip_setup") { inclusive = true }
                                        // Because the inclusive popUpTo removes the old trip_setup
                                        // entry, Tours opens as a fresh back stack entry, and
                                        // state scoped to the old entry is not reused.
                                        launchSingleTop = true
                                    }
                                }
                            },
                            icon = { Icon(Icons.Filled.Tour, contentDescription = null) },
                            label = { Text(stringResource(R.string.nav_tours)) },
                        )
                        // The Tour tab counts as selected on active_trip and on any route starting
                        // with "map/", such as "map/42" or "map/42?openReview=1". The same test
                        // blocks the click, so tapping the tab from the full map does not jump
                        // back to active_trip.
                        NavigationBarItem(
                            enabled = true,
                            selected = currentRoute == "active_trip" || currentRoute?.startsWith("map/") == true,
                            onClick = {
                                if (
                                    currentRoute != "active_trip" &&
                                    currentRoute?.startsWith("map/") != true
                                ) {
                                    // activeTrip is a delegated local, which Kotlin cannot
                                    // smart-cast, hence the !! after the null check.
                                    if (activeTrip != null) {
                                        // Persist the last tour tab for cold-start resume.
                                        guideViewModel.persistGuideChatResume(activeTrip!!.id)
                                        // Both view model calls run before navigate, so the resume
                                        // id and the session seeding are requested before
                                        // active_trip is pushed.
                                        guideViewModel.seedLiveSessionIfNeeded()
                                        // There is no popUpTo here, so active_trip goes on top of
                                        // whatever is showing, for example profile, and Back
                                        // returns to that screen.
                                        navController.navigate("active_trip") {
                                            launchSingleTop = true
                                        }
                                    } else {
                                        // No trip loaded: go to setup and force a trip refresh.
                                        navController.navigate("trip_setup") {
                                            // Unlike the Tours tab, inclusive = false keeps the
                                            // existing trip_setup entry and pops only the entries
                                            // above it, instead of replacing it.
                                            popUpTo("trip_setup") { inclusive = false }
                                            launchSingleTop = true
                                        }
                                        // The refresh is requested after navigating, forcing the
                                        // trip reload that the initial refresh skips.
                                        guideViewModel.refreshTrip(forceTrip = true)
                                    }
                                }
                            },
                            icon = { Icon(Icons.Filled.History, contentDescription = null) },
                            label = { Text(stringResource(R.string.nav_tour)) },
                        )
                        // Selection comes from the caller's profileTabSelected, not from the
                        // route. The click is ignored while the route starts with "help", so
                        // "help/faq" blocks it. A null route passes, because null != true holds.
                        NavigationBarItem(
                            selected = profileTabSelected,
                            onClick = {
                                if (currentRoute?.startsWith("help") != true) {
                                    // With only launchSingleTop, profile stacks above the current
                                    // screen, so Back returns to that screen. A second tap while
                                    // profile is on top adds nothing.
                                    navController.navigate("profile") {
                                        launchSingleTop = true
                                    }
                                }
                            },
                            icon = { Icon(Icons.Filled.AccountCircle, contentDescription = null) },
                            label = { Text(stringResource(R.string.nav_profile)) },
                        )
                    }
                }
}

/**
 * Hosts every destination inside the scaffold padding. authViewModel and guideViewModel are the
 * caller's shared instances, passed to each screen. RoutePreviewScreen instead gets
 * hiltViewModel(), which inside a composable destination is scoped to that destination's back
 * stack entry and is cleared when the entry is popped.
 */
@Composable
private fun MainVersionNavHost(
    paddingValues: PaddingValues,
    navController: NavHostController,
    startDestination: String,
    authViewModel: AuthViewModel,
    guideViewModel: GuideViewModel,
) {
            // Applying paddingValues to this Column keeps every screen and its slide animation
            // inside the area that the scaffold's bars leave free.
            Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                com.lanvotia.anyaudioguide.ui.components.ProvidePurchasePrice {
                // Slides are an eighth of the width: on a 1080 px wide container, 135 px. Forward
                // moves enter from the right and pops from the left. Slides take 260 ms in and 220
                // ms out, and fades 180 ms.
                NavHost(
                    navController = navController,
                    startDestination = startDestination,
                    modifier = Modifier.fillMaxSize(),
                    enterTransition = {
                        slideInHorizontally(
                            initialOffsetX = { it / 8 },
                            animationSpec = tween(durationMillis = 260, easing = androidx.compose.animation.core.FastOutSlowInEasing),
                        ) + fadeIn(animationSpec = tween(durationMillis = 180))
                    },
                    exitTransition = {
                        slideOutHorizontally(
                            targetOffsetX = { -it / 8 },
                            animationSpec = tween(durationMillis = 220, easing = androidx.compose.animation.core.FastOutSlowInEasing),
                        ) + fadeOut(animationSpec = tween(durationMillis = 180))
                    },
                    popEnterTransition = {
                        slideInHorizontally(
                            initialOffsetX = { -it / 8 },
                            animationSpec = tween(durationMillis = 260, easing = androidx.compose.animation.core.FastOutSlowInEasing),
                        ) + fadeIn(animationSpec = tween(durationMillis = 180))
                    },
                    popExitTransition = {
                        slideOutHorizontally(
                            targetOffsetX = { it / 8 },
                            animationSpec = tween(durationMillis = 220, easing = androidx.compose.animation.core.FastOutSlowInEasing),
                        ) + fadeOut(animationSpec = tween(durationMillis = 180))
                    },
                ) {
                    // When auth is the start destination, the inclusive popUpTo in onLoggedIn
                    // leaves trip_setup as the only entry, so Back from trip_setup leaves the
                    // graph instead of reaching sign-in.
                    composable("auth") {
                        AuthScreen(
                            viewModel = authViewModel,
                            onLoggedIn = {
                                // Cold-start resume is handled by the gate effect above.
                                navController.navigate("trip_setup") {
                                    // Removes auth from the back stack so Back after login cannot
                                    // return to sign-in.
                                    popUpTo("auth") { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                        )
                    }
                    composable(
                        route = Routes.AUTH_VERIFY,
                        arguments = listOf(
                            navArgument("handle") { type = NavType.StringType },
                        ),
                        deepLinks = listOf(navDeepLink { uriPattern = "guideapp://auth/verify/{handle}" }),
                    ) { backStackEntry ->
                        val handle = backStackEntry.arguments?.getString("handle").orEmpty()
                        // onBackToSignIn clears the verify-pending state before it navigates, so
                        // auth is composed after the flag has been reset.
                        VerifyEmailScreen(
                            authViewModel = authViewModel,
                            handle = handle,
                            onBackToSignIn = {
                                authViewModel.clearVerifyPending()
                                navController.navigate("auth") {
                                    // Replaces the existing auth entry instead of stacking a
                                    // second one.
                                    popUpTo("auth") { inclusive = true }
                                    // When auth sits below this screen, the inclusive pop removes
                                    // both the old auth entry and the verify screen, then pushes
                                    // one new auth entry, so Back does not return to verification.
                                    launchSingleTop = true
                                }
                            },
                        )
                    }
                    composable(
                        route = Routes.AUTH_RESET,
                        arguments = listOf(
                            navArgument("handle") { type = NavType.StringType },
                        ),
                        deepLinks = listOf(navDeepLink { uriPattern = "guideapp://auth/reset/{handle}" }),
                    ) { backStackEntry ->
                        val handle = backStackEntry.arguments?.getString("handle").orEmpty()
                        // onDone clears the reset-pending state first, then goes back to sign-in.
                        // It is the reset screen's only exit callback shown here.
                        ResetPasswordScreen(
                            authViewModel = authViewModel,
                            handle = handle,
                            onDone = {
                                authViewModel.clearResetPending()
                                navController.navigate("auth") {
                                    // As in the verify flow, this drops the reset screen and any
                                    // earlier auth entry, leaving a single auth entry on top.
                                    popUpTo("auth") { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                        )
                    }
                    // The map route is Routes.MAP_PREFIX with the trip id appended. Tour tab
                    // highlighting depends on the result starting with "map/".
                    composable("trip_setup") {
                        TripSetupScreen(
                            guideViewModel = guideViewModel,
                            authViewModel = authViewModel,
                            onOpenMap = { tripId ->
                                val route = "${Routes.MAP_PREFIX}$tripId"
                                navController.navigate(route) { launchSingleTop = true }
                            },
                        )
                    }
                    composable(
                        route = Routes.ROUTE_PREVIEW,
                        deepLinks = listOf(
                            navDeepLink { uriPattern = "guideapp://trip/{tripId}/peek" },
                        ),
                    ) { backStackEntry ->
                        val tripIdArg = backStackEntry.arguments?.getString("tripId")?.toLongOrNull() ?: -1L
                        // onNavigateUp clears the pending preview id before popping. onOpenReview
                        // adds the review query only when both path and time are non-null. With
                        // trip 7, path "a/b c" and time 30, it builds MAP_PREFIX +
                        // "7?reviewAudio=a%2Fb+c&sessionHeard=30", and otherwise MAP_PREFIX +
                        // "7?openReview=1".
                        RoutePreviewScreen(
                            viewModel = hiltViewModel(),
                            tripId = tripIdArg,
                            onNavigateUp = {
                                guideViewModel.setPendingPreviewTripId(null)
                                navController.popBackStack()
                            },
                            onOpenReview = { path, time ->
                                val dest = if (path != null && time != null) {
                                    // URLEncoder escapes the path so slashes and '&' in it cannot
                                    // split the query, and spaces become '+'. For example "a/b c"
                                    // becomes "a%2Fb+c".
                                    val encoded = java.net.URLEncoder.encode(path, Charsets.UTF_8.name())
                                    "${Routes.MAP_PREFIX}$tripIdArg?reviewAudio=$encoded&sessionHeard=$time"
                                } else {
                                    "${Routes.MAP_PREFIX}$tripIdArg?openReview=1"
                                }
                                navController.navigate(dest) { launchSingleTop = true }
                            },
                            onOpenEmpty = { navController.navigate(Routes.TOUR_EMPTY) { launchSingleTop = true } },
                        )
                    }
                    // Every listed link form opens this same argument-free route. The city in
                    // onOpenTourDetail is URL-encoded, so "New York" becomes "New+York".
                    // onOpenTourDetail navigates without launchSingleTop, so each call pushes a
                    // new tour detail entry.
                    composable(
                        route = "active_trip",
                        deepLinks = listOf(
                            navDeepLink { uriPattern = "guideapp://trip/{tripId}" },
                            navDeepLink { uriPattern = "guideapp://join/{inviteCode}" },
                            navDeepLink { uriPattern = "guideapp://e/{code}" },
                            navDeepLink { uriPattern = "https://links.example/e/{code}" },
                            navDeepLink { uriPattern = "https://links.example/trip/{inviteCode}" },
                            navDeepLink { uriPattern = "https://links.example/s/{code}" },
                        ),
                    ) {
                        // Picked indices are joined with commas, [2, 5] giving "2,5". An empty
                        // list is sent as "none" so the path segment is never empty.
                        ActiveNowScreen(
                            guideViewModel = guideViewModel,
                            onOpenFullMap = { tripId ->
                                val route = "${Routes.MAP_PREFIX}$tripId"
                                navController.navigate(route) { launchSingleTop = true }
                            },
                            onOpenTourDetail = { cityName, pickedStopIndices, startAt ->
                                val encodedCity = java.net.URLEncoder
                                    .encode(cityName, Charsets.UTF_8.name())
                                val encodedStops = pickedStopIndices
                                    .joinToString(",")
                                    .ifEmpty { "none" }
                                navController.navigate(
                                    Routes.tourDetail(encodedCity, encodedStops, startAt),
                                )
                            },
                            onOpenTripStartPrefs = {
                                navController.navigate(Routes.TRIP_START_PREFS) { launchSingleTop = true }
                            },
                            onOpenSetup = {
                                navController.navigate("trip_setup") {
                                    // Drops active_trip when going to setup, so Back from setup
                                    // does not return to it.
                                    popUpTo("active_trip") { inclusive = true }
                                }
                            },
                            onStartOwnTrip = {
                                navController.navigate(Routes.ONBOARDING) {
                                    // Onboarding replaces active_trip on the back stack, so Back
                                    // from onboarding skips the tour screen.
                                    popUpTo("active_trip") { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                        )
                    }
                    // Only tripId is declared, as a Long. reviewAudio, sessionHeard and openReview
                    // are read as optional strings. openReview is true only for exactly "1", so a
                    // missing value or "0" gives false.
                    composable(
                        route = Routes.MAP,
                        arguments = listOf(navArgument("tripId") { type = NavType.LongType }),
                    ) { backStackEntry ->
                        MapScreen(
                            guideViewModel = guideViewModel,
                            onNavigateUp = {
                                guideViewModel.setPendingMapHandleStopId(null)
                                if (!navController.popBackStack()) {
                                    // popBackStack returns false with nothing to pop, as when the
                                    // map is the only entry. Then fall back to trip_setup.
                                    navController.navigate("trip_setup") {
                                        // inclusive = false keeps an existing trip_setup entry as
                                        // the target instead of recreating it, and launchSingleTop
                                        // prevents a second copy on top.
                                        popUpTo("trip_setup") { inclusive = false }
                                        launchSingleTop = true
                                    }
                                }
                            },
                            initialReviewAudioPath = backStackEntry.arguments?.getString("reviewAudio"),
                            initialReviewSessionHeard = backStackEntry.arguments?.getString("sessionHeard"),
                            initialOpenReview = backStackEntry.arguments?.getString("openReview") == "1",
                        )
                    }
                    // The tour detail's play action pops back to trip_setup, leaving that entry on
                    // top.
                    composable(
                        route = Routes.TOUR_DETAIL,
                        arguments = listOf(
                            navArgument("city") { type = NavType.StringType },
                            navArgument("picks") { type = NavType.StringType },
                            navArgument("startAt") { type = NavType.IntType },
                        ),
                    ) { backStackEntry ->
                        TourDetailScreen(
                            encodedCity = backStackEntry.arguments?.getString("city").orEmpty(),
                            encodedPicks = backStackEntry.arguments?.getString("picks").orEmpty(),
                            startAt = backStackEntry.arguments?.getInt("startAt") ?: 0,
                            onPlay = {
                                navController.popBackStack("trip_setup", inclusive = false)
                            },
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // The SideEffect runs after each successful composition of this destination,
                    // and the DisposableEffect keyed on Unit runs its onDispose once, when the
                    // destination leaves composition. Together they keep the shell scaffold hidden
                    // only while the prefs screen is shown.
                    composable(Routes.TRIP_START_PREFS) {
                        // The prefs screen owns its own scaffold, so hide the shell scaffold
                        // while it is shown.
                        SideEffect { guideViewModel.setHideShellScaffold(true) }
                        // SideEffect sets the hide flag on every recomposition; this onDispose
                        // clears it when the route leaves composition. Without it the shell
                        // scaffold would stay hidden.
                        DisposableEffect(Unit) {
                            // Because the key is Unit, this effect is not restarted on
                            // recomposition. The flag is reset only when the route is disposed,
                            // whether by Back, onReady or onCancel.
                            onDispose { guideViewModel.setHideShellScaffold(false) }
                        }
                        // onBack simply pops, while onReady and onCancel replace the prefs entry
                        // with active_trip or trip_setup.
                        TripStartPrefsScreen(
                            guideViewModel = guideViewModel,
                            onBack = { navController.popBackStack() },
                            onReady = {
                                navController.navigate("active_trip") {
                                    // Removes the prefs screen so Back from the tour does not
                                    // reopen it.
                                    popUpTo(Routes.TRIP_START_PREFS) { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                            onCancel = {
                                navController.navigate("trip_setup") {
                                    // This is the same inclusive pop as in onReady, so the prefs
                                    // screen never stays beneath either of its exits.
                                    popUpTo(Routes.TRIP_START_PREFS) { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                        )
                    }
                }
                }
            }
}
