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

// Root navigation graph: collects view-model state, runs the navigation side
// effects and lays out the scaffold with its bottom bar, snackbar host and content.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppNavGraph() {
    val navController = rememberNavController()
    val authViewModel: AuthViewModel = hiltViewModel()
    val accountViewModel: AccountViewModel = hiltViewModel()
    val guideViewModel: GuideViewModel = hiltViewModel()
    val gate by authViewModel.gate.collectAsStateWithLifecycle()
    val languagePackBlocking by authViewModel.languagePackBlocking.collectAsStateWithLifecycle()
    val languagePackProgress by authViewModel.languagePackProgress.collectAsStateWithLifecycle()
    val accountPaused by accountViewModel.accountPaused.collectAsStateWithLifecycle()
    val accountBusy by accountViewModel.busy.collectAsStateWithLifecycle()
    val pendingJoinCode by guideViewModel.pendingJoinCode.collectAsStateWithLifecycle()
    val pendingEngage by guideViewModel.pendingEngage.collectAsStateWithLifecycle()
    val pendingVerifyHandle by authViewModel.pendingVerifyHandle.collectAsStateWithLifecycle()
    val pendingResetHandle by authViewModel.pendingResetHandle.collectAsStateWithLifecycle()
    val pendingConfirmEmailHandle by accountViewModel.pendingConfirmEmailHandle.collectAsStateWithLifecycle()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern of the destination, not the filled-in path, so map entries read as
    // "map/..." and prefix checks on it work.
    val currentRoute = backStackEntry?.destination?.route
    // Treated as an auth screen while the gate is loading or a language pack blocks, which also
    // keeps the bottom bar hidden then.
    val isAuthRoute = currentRoute == "auth" ||
        currentRoute?.startsWith("auth/") == true ||
        gate is AuthGateState.Loading ||
        languagePackBlocking
    // imeAnimationTarget gives where the keyboard is heading, so the bar hides as soon as the
    // keyboard starts to open instead of after its animation.
    val imeVisible = WindowInsets.imeAnimationTarget.getBottom(LocalDensity.current) > 0
    val showBottomBar = !isAuthRoute && currentRoute != null && !imeVisible
    // The Profile tab stays highlighted on help, safety, account, subscription and allowance
    // screens, not only on profile.
    val profileTabSelected =
        currentRoute == "profile" ||
        currentRoute?.startsWith("profile/") == true ||
        currentRoute == "help" ||
        currentRoute == "help?subject={subject}&body={body}" ||
        currentRoute?.startsWith("help") == true ||
        currentRoute == "profile/safety" ||
        currentRoute?.startsWith("account/") == true ||
        currentRoute == "subscription" ||
        currentRoute == "profile/allowance"

    val activeTrip by guideViewModel.activeTrip.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Dark system bar icons over the light scaffold.
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so the light-bar flags are reapplied
    // each time.
    SideEffect {
        val window = (view.context as Activity).window
        val insetsController = WindowCompat.getInsetsController(window, view)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    // Returning here means NavHost and every effect below are not composed until the gate leaves
    // Loading.
    if (gate is AuthGateState.Loading) {
        AuthLoadingScreen()
        return
    }

    if (gate is AuthGateState.ReviewPending) {
        // Keyed on Unit, so polling starts once when this branch enters composition. It is
        // cancelled when the gate leaves ReviewPending and the branch is dropped.
        LaunchedEffect(Unit) {
            authViewModel.pollSignupReviewUntilClear()
        }
        SignupReviewWaitScreen(
            onBack = { authViewModel.signOut() },
        )
        return
    }

    // auth only when sign-in is required and the user is signed out; every other case starts at
    // trip_setup.
    val startDestination =
        if (authViewModel.requiresAuth && gate is AuthGateState.SignedOut) "auth" else "trip_setup"

    // currentRoute inside this effect is the value from the composition that launched it, not a
    // live read. The effect reruns only when gate or languagePackBlocking changes, so route checks
    // here can lag behind the back stack.
    LaunchedEffect(gate, languagePackBlocking) {
        when (gate) {
            is AuthGateState.SignedOut -> {
                authViewModel.clearVerifyPending()
                if (authViewModel.requiresAuth && currentRoute != "auth") {
                    navController.navigate("auth") {
                        // popUpTo(0) with inclusive clears the whole back stack, so Back cannot
                        // return to screens from the signed-in session.
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            is AuthGateState.SignedIn -> {
                // While the language pack blocks, navigation is held back. languagePackBlocking is
                // a key, so the effect reruns and proceeds once it turns false.
                if (languagePackBlocking) return@LaunchedEffect
                if (currentRoute == "auth") {
                    navController.navigate("trip_setup") {
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
                val resumeTripId = guideViewModel.consumeColdStartResumeTripId()
                if (resumeTripId != null && currentRoute != "active_trip") {
                    // Navigation happens in the selectTrip callback, so the Tour tab opens only
                    // when selectTrip invokes it.
                    guideViewModel.selectTrip(resumeTripId) {
                        navController.navigate("active_trip") { launchSingleTop = true }
                    }
                }
            }
            AuthGateState.Loading, AuthGateState.ReviewPending -> Unit
        }
    }

    // Refresh trips once signed in, or right away when auth isn't required.
    LaunchedEffect(gate is AuthGateState.SignedIn) {
        // Keyed on the boolean, not on gate, so this reruns only when signed-in status flips. When
        // auth is not required it runs on first composition.
        if (gate is AuthGateState.SignedIn || !authViewModel.requiresAuth) {
            guideViewModel.refreshTrip(forceTrip = false, forceStops = false)
        }
    }

    val postAuthMessage by authViewModel.postAuthMessage.collectAsStateWithLifecycle()
    val rootSnackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(postAuthMessage) {
        val msg = postAuthMessage ?: return@LaunchedEffect
        guideViewModel.showMessage(msg)
        // showSnackbar suspends until the snackbar is dismissed, so the clear runs last. If
        // clearing changes postAuthMessage, that key change would cancel this effect and the
        // snackbar with it, so the clear must not come first.
        rootSnackbarHostState.showSnackbar(msg)
        authViewModel.clearPostAuthMessage()
    }

    LaunchedEffect(pendingJoinCode, gate) {
        val canJoin = gate is AuthGateState.SignedIn || !authViewModel.requiresAuth
        // pendingJoinCode stays set until canJoin is true; gate is a key so a join waiting for
        // sign-in runs right after it.
        if (canJoin && !pendingJoinCode.isNullOrBlank()) {
            guideViewModel.consumePendingJoinInvite {
                navController.navigate("active_trip") {
                    // Keeps trip_setup under active_trip so Back from the tour returns to the
                    // Tours tab.
                    popUpTo("trip_setup") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    }

    // A pending engagement opens the Tour tab.
    LaunchedEffect(pendingEngage, gate) {
        val canOpen = gate is AuthGateState.SignedIn || !authViewModel.requiresAuth
        if (canOpen && pendingEngage != null) {
            // pendingEngage is not consumed here; this effect only moves to the Tour tab.
            if (currentRoute != "active_trip") {
                navController.navigate("active_trip") {
                    popUpTo("trip_setup") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    }

    LaunchedEffect(pendingVerifyHandle, gate) {
        // The verify handle is taken whatever the gate, so verify links open while signed out.
        // Gate is a key so a handle left pending is retried on gate change.
        val handle = authViewModel.consumePendingVerifyHandle() ?: return@LaunchedEffect
        val dest = Routes.authVerify(handle)
        if (currentRoute != dest) {
            navController.navigate(dest) { launchSingleTop = true }
        }
    }

    LaunchedEffect(pendingResetHandle, gate) {
        val handle = authViewModel.consumePendingResetHandle() ?: return@LaunchedEffect
        val dest = Routes.authReset(handle)
        if (currentRoute != dest) {
            navController.navigate(dest) { launchSingleTop = true }
        }
    }

    LaunchedEffect(pendingConfirmEmailHandle, gate) {
        // The check comes before the consume call, so a confirm-email handle stays pending until
        // the user is signed in.
        if (gate !is AuthGateState.SignedIn) return@LaunchedEffect
        val handle = accountViewModel.consumePendingConfirmEmailHandle() ?: return@LaunchedEffect
        val dest = Routes.accountConfirm(handle)
        if (currentRoute != dest) {
            navController.navigate(dest) { launchSingleTop = true }
        }
    }

    // Hold guide audio on routes that pause playback; release the hold elsewhere.
    LaunchedEffect(currentRoute) {
        if (Routes.pausesGuidePlayback(currentRoute)) {
            guideViewModel.holdGuideAudioForPlanner()
        } else {
            guideViewModel.releaseGuideAutoPlayHold()
        }
    }

    // Bundle.getLong returns 0 when the argument is absent, so takeIf maps routes without a tripId
    // to null.
    val mapTripId = backStackEntry?.arguments?.getLong("tripId")?.takeIf { it > 0L }
    // isTourChatSessionActive is read when the effect starts and is not a key, so a change to it
    // alone does not rerun this.
    LaunchedEffect(currentRoute, activeTrip?.id, mapTripId) {
        guideViewModel.setTourChatSessionActive(
            Routes.keepsTourChatSession(
                route = currentRoute,
                activeTripId = activeTrip?.id,
                sticky = guideViewModel.isTourChatSessionActive(),
                mapTripId = mapTripId,
            ),
        )
    }

    // Notification action: either close to the Tours tab, or open the requested
    // trip's Tour tab and start recording if asked.
    val pendingNotificationAction by guideViewModel.pendingNotificationAction
        .collectAsStateWithLifecycle()
    LaunchedEffect(pendingNotificationAction, gate, languagePackBlocking) {
        // The guard comes before consumeNotificationAction, so a request waits until signed in
        // with no pack blocking rather than being taken and lost.
        if (gate !is AuthGateState.SignedIn || languagePackBlocking) return@LaunchedEffect
        val req = guideViewModel.consumeNotificationAction() ?: return@LaunchedEffect
        if (req.closeToTours) {
            guideViewModel.clearGuideChatResume()
            if (currentRoute != "trip_setup") {
                // popBackStack returns false when trip_setup is not on the stack. Only then is a
                // new entry pushed.
                val popped = navController.popBackStack("trip_setup", inclusive = false)
                if (!popped) navController.navigate("trip_setup") { launchSingleTop = true }
            }
            return@LaunchedEffect
        }
        // An explicit trip id wins, then the active trip. With neither, the request, already
        // consumed, is dropped.
        val tripId = req.tripId ?: guideViewModel.activeTrip.value?.id ?: return@LaunchedEffect
        fun openTourAndMaybeRecord() {
            if (currentRoute != "active_trip") {
                navController.navigate("active_trip") { launchSingleTop = true }
            }
            guideViewModel.setTourChatSessionActive(true)
            if (req.startRecord) guideViewModel.handleNotificationRecordRequest()
        }
        // Same trip already active: open it directly and skip selectTrip.
        if (guideViewModel.activeTrip.value?.id == tripId) {
            openTourAndMaybeRecord()
        } else {
            guideViewModel.selectTrip(tripId) { openTourAndMaybeRecord() }
        }
    }

    // A Box so the language-pack overlay and the stop-safety dialog below draw on top of the
    // scaffold.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            bottomBar = {
                if (showBottomBar) {
                    NavigationBar(
                        containerColor = BrandColors.creamDeep,
                    ) {
                        NavigationBarItem(
                            selected = currentRoute == "trip_setup",
                            onClick = {
                                if (currentRoute != "trip_setup") {
                                    guideViewModel.clearGuideChatResume()
                                    navController.navigate("trip_setup") {
                                        // Pops everything down to and including trip_setup, so the
                                        // tab always lands on Tours with nothing above it.
                                        popUpTo("trip_setup") { inclusive = true }
                                        launchSingleTop = true
                                    }
                                }
                            },
                            icon = { Icon(Icons.Filled.Tour, contentDescription = null) },
                            label = { Text(stringResource(R.string.nav_tours)) },
                        )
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
                                        guideViewModel.seedLiveSessionIfNeeded()
                                        navController.navigate("active_trip") {
                                            launchSingleTop = true
                                        }
                                    } else {
                                        // No trip loaded: go to setup and force a trip refresh.
                                        navController.navigate("trip_setup") {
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
                        NavigationBarItem(
                            selected = profileTabSelected,
                            onClick = {
                                if (currentRoute?.startsWith("help") != true) {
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
            },
            snackbarHost = { SnackbarHost(hostState = rootSnackbarHostState) },
            containerColor = BrandColors.cream,
            // No default content insets; the content handles them itself.
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { paddingValues ->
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
                        VerifyEmailScreen(
                            authViewModel = authViewModel,
                            handle = handle,
                            onBackToSignIn = {
                                authViewModel.clearVerifyPending()
                                navController.navigate("auth") {
                                    // Replaces the existing auth entry instead of stacking a
                                    // second one.
                                    popUpTo("auth") { inclusive = true }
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
                        ResetPasswordScreen(
                            authViewModel = authViewModel,
                            handle = handle,
                            onDone = {
                                authViewModel.clearResetPending()
                                navController.navigate("auth") {
                                    popUpTo("auth") { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                        )
                    }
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
                                    popUpTo("active_trip") { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                        )
                    }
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
                    composable(Routes.TRIP_START_PREFS) {
                        // The prefs screen owns its own scaffold, so hide the shell scaffold
                        // while it is shown.
                        SideEffect { guideViewModel.setHideShellScaffold(true) }
                        // SideEffect sets the hide flag on every recomposition; this onDispose
                        // clears it when the route leaves composition. Without it the shell
                        // scaffold would stay hidden.
                        DisposableEffect(Unit) {
                            onDispose { guideViewModel.setHideShellScaffold(false) }
                        }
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

        // Drawn after the Scaffold inside the Box, so it covers the whole UI while the pack is
        // prepared.
        if (languagePackBlocking) {
            val progress = languagePackProgress
            AuthLoadingScreen(
                message = progress.message ?: stringResource(R.string.verify_waiting_language_pack),
                detail = progress.detail,
                footnote = progress.footnote,
                fractionComplete = progress.fraction,
            )
        }

        // Confirm before a stop-triggered pack prep rewrites the trip's safety rules.
        val stopConfirm by guideViewModel.pendingStopConfirm.collectAsStateWithLifecycle()
        stopConfirm?.let { confirm ->
            val title = stringResource(R.string.stop_safety_title)
            // Lists the removed names when there are any. Otherwise a generic rewrite notice is
            // shown.
            val body = if (confirm.removedNames.isNotEmpty()) {
                stringResource(
                    R.string.stop_safety_removed,
                    confirm.removedNames.joinToString(", "),
                )
            } else {
                stringResource(R.string.stop_safety_rewrite)
            }
            AaDialog(
                title,
                body,
                { guideViewModel.cancelStopSafetyConfirm() },
                false,
            ) {
                TextButton(onClick = { guideViewModel.cancelStopSafetyConfirm() }) {
                    Text(stringResource(R.string.cancel))
                }
                // Passes the same confirm object that built the dialog to the override.
                TextButton(onClick = { guideViewModel.confirmStopSafetyOverride(confirm) }) {
                    Text(stringResource(R.string.stop_safety_confirm))
                }
            }
        }
    }
}
