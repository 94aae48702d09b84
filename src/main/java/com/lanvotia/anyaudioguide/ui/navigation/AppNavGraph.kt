/*
 * Builds the app's navigation layer in Compose. AppNavGraph collects state from the auth, account
 * and guide view models and shows a loading or review-wait screen while the auth gate is
 * unsettled. Otherwise it runs LaunchedEffects that turn pending deep-link handles, join codes,
 * engagements and notification actions into calls on one shared NavHostController. The scaffold
 * hosts AppBottomBar, whose highlighted tab is worked out from the current route, and
 * AppNavGraphContent, which passes the same controller and view models into
 * NavGraphBuilder.appNavGraph to register every route. Each destination helper reads its arguments
 * from its NavBackStackEntry and wires its screen's callbacks to navigate or popBackStack; several
 * also cover their screen with AccountPausedOverlay while the account is paused.
 */
package com.lanvotia.anyaudioguide.ui.navigation

import androidx.compose.runtime.rememberUpdatedState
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
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.i18n.LanguagePackProgress
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraphBuilder
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavArgumentBuilder
import com.lanvotia.anyaudioguide.ui.trip.QuickStartScreen
import com.lanvotia.anyaudioguide.ui.trip.TripSetupScreen
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvotia.anyaudioguide.ui.account.AccountPausedOverlay
import com.lanvotia.anyaudioguide.ui.guide.reportHelpBody
import com.lanvotia.anyaudioguide.ui.guide.reportHelpSubject
import com.lanvotia.anyaudioguide.ui.trip.CreateTourScreen
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.ActiveTripScreen
import com.lanvotia.anyaudioguide.ui.settings.TourSettingsScreen
import com.lanvotia.anyaudioguide.ui.profile.AllowanceScreen
import com.lanvotia.anyaudioguide.ui.profile.ProfileHubScreen
import com.lanvotia.anyaudioguide.ui.subscription.SubscriptionScreen
import com.lanvotia.anyaudioguide.ui.profile.ProfileDetailsScreen
import com.lanvotia.anyaudioguide.ui.profile.ProfilePhotoScreen
import com.lanvotia.anyaudioguide.ui.settings.SettingsScreen
import com.lanvotia.anyaudioguide.ui.settings.VoiceScreen
import com.lanvotia.anyaudioguide.ui.account.ChangeEmailScreen
import com.lanvotia.anyaudioguide.ui.account.ChangePasswordScreen
import com.lanvotia.anyaudioguide.ui.account.DeleteAccountScreen
import com.lanvotia.anyaudioguide.ui.account.VerifyEmailScreen
import androidx.navigation.NavOptionsBuilder
import com.lanvotia.anyaudioguide.domain.model.PendingStopConfirm
import com.lanvotia.anyaudioguide.ui.account.ConfirmEmailScreen
import com.lanvotia.anyaudioguide.ui.account.ResetPasswordScreen
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.account.HelpScreen
import com.lanvotia.anyaudioguide.ui.account.ReauthScreen
import com.lanvotia.anyaudioguide.ui.profile.SafetyListScreen
import com.lanvotia.anyaudioguide.ui.settings.DebugToolsScreen
import com.lanvotia.anyaudioguide.ui.settings.NotificationsScreen
import com.lanvotia.anyaudioguide.viewmodel.ReauthReason

// Root navigation graph: collects view-model state, runs the navigation side
// effects and lays out the scaffold with its bottom bar, snackbar host and content.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppNavGraph() {
    // The controller is created once here, outside the NavHost, and is the only one the bottom
    // bar, every effect below and every destination use; the three view models are also obtained
    // at this level and passed down, so destinations share these instances instead of asking for
    // their own.
    val navController = rememberNavController()
    val authViewModel: AuthViewModel = hiltViewModel()
    val accountViewModel: AccountViewModel = hiltViewModel()
    val guideViewModel: GuideViewModel = hiltViewModel()
    // The gate decides which top-level screen is composed and whether the effects below are
    // allowed to navigate.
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
    // currentBackStackEntryAsState recomposes on every navigation. destination.route holds the
    // route pattern as registered, such as "tour_map/{tripId}", not the filled-in path, so route
    // checks in this file compare against patterns or use startsWith.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // The bar is also treated as being on an auth route while the gate is Loading or the language
    // pack blocks, so it hides even if the back stack shows a non-auth screen during those states.
    val isAuthRoute = currentRoute == "auth" ||
        currentRoute?.startsWith("auth/") == true ||
        gate is AuthGateState.Loading ||
        languagePackBlocking
    // imeAnimationTarget gives the inset the keyboard is animating towards. The bar therefore
    // hides as soon as the keyboard starts to open, and a bottom value of 0 means the keyboard is
    // closed or closing.
    val imeVisible = WindowInsets.imeAnimationTarget.getBottom(LocalDensity.current) > 0
    // currentRoute is null until the NavHost has placed its first entry, so the bar stays hidden
    // on that first frame.
    val showBottomBar = !isAuthRoute && currentRoute != null && !imeVisible
    // Keeps the Profile tab highlighted on its sub-screens. For example
    // "account/reauth?reason={reason}" matches through the "account/" prefix, and
    // "help?subject={subject}&body={body}" matches through the "help" prefix, as do "subscription"
    // and "profile/allowance".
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

    // The active trip decides whether the Guide and Map tabs exist and feeds the chat-session
    // effect further down.
    val activeTrip by guideViewModel.activeTrip.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Dark system bar icons over the light scaffold.
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so these flags are set again each time
    // and win over any other code that changed them in between.
    SideEffect {
        val window = (view.context as Activity).window
        val insetsController = WindowCompat.getInsetsController(window, view)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    // Returning here means no NavHost and none of the effects below are composed while the gate is
    // Loading, so nothing navigates until the auth state is known.
    if (gate is AuthGateState.Loading) {
        AuthLoadingScreen()
        return
    }

    // The review-wait branch also returns before the NavHost. LaunchedEffect(Unit) starts polling
    // once when this branch enters composition, and Compose cancels it when the gate leaves
    // ReviewPending and the branch drops out.
    if (gate is AuthGateState.ReviewPending) {
        LaunchedEffect(Unit) {
            authViewModel.pollSignupReviewUntilClear()
        }
        SignupReviewWaitScreen(
            onSignOut = { authViewModel.signOut() },
        )
        return
    }

    // Example: with requiresAuth true and the gate SignedOut the graph starts at "auth". When
    // signed in, or when auth is not required at all, it starts at "trip_setup".
    val startDestination =
        if (authViewModel.requiresAuth && gate is AuthGateState.SignedOut) "auth" else "trip_setup"

    // Keyed on both gate and languagePackBlocking, so it restarts whenever either changes.
    // currentRoute is the value captured when that run started.
    LaunchedEffect(gate, languagePackBlocking) {
        when (gate) {
            is AuthGateState.SignedOut -> {
                // Any half-finished email verification is dropped on sign-out before the auth
                // redirect.
                authViewModel.clearVerifyPending()
                // Navigates only if auth is not already showing. popUpTo(0) inclusive empties the
                // whole back stack, so back cannot return to screens reached while signed in.
                if (authViewModel.requiresAuth && currentRoute != "auth") {
                    navController.navigate("auth") {
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            is AuthGateState.SignedIn -> {
                // While the pack blocks, both leaving auth and the cold-start resume wait. Because
                // languagePackBlocking is a key, this effect runs again once it clears and then
                // does both.
                if (languagePackBlocking) return@LaunchedEffect
                // Only a user still sitting on the auth screen is moved to trip setup; a signed-in
                // user already on another route stays where they are.
                if (currentRoute == "auth") {
                    navController.navigate("trip_setup") {
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
                // When a cold-start trip id comes back and active_trip is not already showing, the
                // trip is selected first, and the navigation runs only in selectTrip's completion
                // callback.
                val resumeTripId = guideViewModel.consumeColdStartResumeTripId()
                if (resumeTripId != null && currentRoute != "active_trip") {
                    guideViewModel.selectTrip(resumeTripId) {
                        navController.navigate("active_trip") { launchSingleTop = true }
                    }
                }
            }
            // Needed for an exhaustive when. Both states return early above, so this effect is not
            // in composition while either of them holds.
            AuthGateState.Loading, AuthGateState.ReviewPending -> Unit
        }
    }

    // Refresh trips once signed in, or right away when auth isn't required.
    LaunchedEffect(gate is AuthGateState.SignedIn) {
        // The key is the boolean, not the gate, so this reruns only when signed-in status flips.
        // With requiresAuth false it refreshes on the first composition whatever the gate is.
        if (gate is AuthGateState.SignedIn || !authViewModel.requiresAuth) {
            guideViewModel.refreshTrip()
        }
    }

    val postAuthMessage by authViewModel.postAuthMessage.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; it is the host the scaffold's snackbar
    // slot shows.
    val rootSnackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed or times out, so clearPostAuthMessage
    // runs only after that. If a new message arrives meanwhile, this run is cancelled and the new
    // run shows and clears the new one.
    LaunchedEffect(postAuthMessage) {
        val msg = postAuthMessage ?: return@LaunchedEffect
        guideViewModel.showMessage(msg)
        rootSnackbarHostState.showSnackbar(msg)
        authViewModel.clearPostAuthMessage()
    }

    // Reruns when the code or the gate changes, so a join code that arrives before sign-in is
    // handled once the gate allows it. On success everything above trip_setup is popped and
    // active_trip is pushed over it, leaving setup as the screen that back returns to.
    LaunchedEffect(pendingJoinCode, gate) {
        val canJoin = gate is AuthGateState.SignedIn || !authViewModel.requiresAuth
        if (canJoin && !pendingJoinCode.isNullOrBlank()) {
            guideViewModel.consumePendingJoinInvite {
                navController.navigate("active_trip") {
                    popUpTo("trip_setup") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    }

    // A pending engagement opens the Tour tab.
    LaunchedEffect(pendingEngage, gate) {
        // This effect only navigates. It does not clear pendingEngage, and it skips the navigate
        // when active_trip is already the current route.
        val canOpen = gate is AuthGateState.SignedIn || !authViewModel.requiresAuth
        if (canOpen && pendingEngage != null) {
            if (currentRoute != "active_trip") {
                navController.navigate("active_trip") {
                    popUpTo("trip_setup") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    }

    // Unlike the confirm-email effect below, there is no gate check here, because the verify
    // screen is an auth route and must open while signed out. A null from the consume call ends
    // the run without navigating.
    LaunchedEffect(pendingVerifyHandle, gate) {
        val handle = authViewModel.consumePendingVerifyHandle() ?: return@LaunchedEffect
        val dest = Routes.authVerify(handle)
        if (currentRoute != dest) {
            navController.navigate(dest) { launchSingleTop = true }
        }
    }

    // Reset handles, like verify handles, are taken whatever the gate state is; the reset screen
    // sends both of its exits back to auth.
    LaunchedEffect(pendingResetHandle, gate) {
        val handle = authViewModel.consumePendingResetHandle() ?: return@LaunchedEffect
        val dest = Routes.authReset(handle)
        if (currentRoute != dest) {
            navController.navigate(dest) { launchSingleTop = true }
        }
    }

    // A confirm-email handle is not consumed until the gate is SignedIn. Gate is a key, so a
    // handle that arrives earlier is picked up on the run that follows sign-in.
    LaunchedEffect(pendingConfirmEmailHandle, gate) {
        if (gate !is AuthGateState.SignedIn) return@LaunchedEffect
        val handle = accountViewModel.consumePendingConfirmEmailHandle() ?: return@LaunchedEffect
        val dest = Routes.accountConfirm(handle)
        if (currentRoute != dest) {
            navController.navigate(dest) { launchSingleTop = true }
        }
    }

    // Hold guide audio on routes that pause playback; release the hold elsewhere.
    LaunchedEffect(currentRoute) {
        // Keyed on the route, so each navigation either places or releases the hold, depending on
        // whether Routes.pausesGuidePlayback accepts the new route.
        if (Routes.pausesGuidePlayback(currentRoute)) {
            guideViewModel.holdGuideAudioForPlanner()
        } else {
            guideViewModel.releaseGuideAutoPlayHold()
        }
    }

    // Bundle.getLong returns 0 for a missing key, so any route without a tripId argument gives 0,
    // which takeIf turns into null. Only tour_map declares tripId; for example "tour_map/{tripId}"
    // opened for trip 7 yields 7.
    val mapTripId = backStackEntry?.arguments?.getLong("tripId")?.takeIf { it > 0L }
    // The current session flag is passed in as sessionAlreadyActive so that keepsTourChatSession
    // can base its answer on the previous state as well as the route and trip ids.
    LaunchedEffect(currentRoute, activeTrip?.id, mapTripId) {
        guideViewModel.setTourChatSessionActive(
            Routes.keepsTourChatSession(
                route = currentRoute,
                activeTripId = activeTrip?.id,
                sessionAlreadyActive = guideViewModel.isTourChatSessionActive(),
                mapTripId = mapTripId,
            ),
        )
    }

    // Notification action: either close to the Tours tab, or open the requested
    // trip's Tour tab and start recording if asked.
    val pendingNotificationAction by guideViewModel.pendingNotificationAction
        .collectAsStateWithLifecycle()
    // Does nothing until the user is signed in and the pack is ready. Because both are keys, a
    // request that arrives during sign-in stays pending and is consumed on the first run where
    // both conditions hold.
    LaunchedEffect(pendingNotificationAction, gate, languagePackBlocking) {
        if (gate !is AuthGateState.SignedIn || languagePackBlocking) return@LaunchedEffect
        val req = guideViewModel.consumeNotificationAction() ?: return@LaunchedEffect
        // Closing to Tours drops the guide chat resume, then pops back to an existing trip_setup
        // entry. popBackStack returns false when no such entry is on the stack, and only then is a
        // new one pushed.
        if (req.closeToTours) {
            guideViewModel.clearGuideChatResume()
            if (currentRoute != "trip_setup") {
                val popped = navController.popBackStack("trip_setup", inclusive = false)
                if (!popped) navController.navigate("trip_setup") { launchSingleTop = true }
            }
            return@LaunchedEffect
        }
        // The request's trip id wins; otherwise the current active trip is used. With neither, the
        // request has already been consumed and is simply dropped.
        val tripId = req.tripId ?: guideViewModel.activeTrip.value?.id ?: return@LaunchedEffect
        // A local function so both branches below share the same steps in the same order: show the
        // Tour tab, mark the chat session active, then start recording only if the request asked
        // for it.
        fun openTourAndMaybeRecord() {
            if (currentRoute != "active_trip") {
                navController.navigate("active_trip") { launchSingleTop = true }
            }
            guideViewModel.setTourChatSessionActive(true)
            if (req.startRecord) guideViewModel.handleNotificationRecordRequest()
        }
        // When the requested trip is already active the selectTrip round trip is skipped and the
        // tour opens straight away.
        if (guideViewModel.activeTrip.value?.id == tripId) {
            openTourAndMaybeRecord()
        } else {
            guideViewModel.selectTrip(tripId) { openTourAndMaybeRecord() }
        }
    }

    // The outer Box lets the language-pack screen and the stop dialog below draw on top of the
    // whole scaffold, bottom bar included.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Values handed to the bar and the graph are wrapped with rememberUpdatedState. Each
        // recomposition updates the State, so callbacks built deep in the graph read the latest
        // value when they run instead of the one captured when they were created.
        Scaffold(
            bottomBar = {
                AppBottomBar(
                    showBottomBar = showBottomBar,
                    currentRoute = currentRoute,
                    profileTabSelected = profileTabSelected,
                    guideViewModel = guideViewModel,
                    navController = navController,
                    activeTrip = rememberUpdatedState(activeTrip),
                )
            },
            snackbarHost = { AppSnackbarHost(rootSnackbarHostState) },
            containerColor = BrandColors.cream,
            // No default content insets; the content handles them itself.
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { paddingValues ->
            AppNavGraphContent(
                showBottomBar = showBottomBar,
                navController = navController,
                startDestination = startDestination,
                authViewModel = authViewModel,
                guideViewModel = guideViewModel,
                context = context,
                accountPaused = rememberUpdatedState(accountPaused),
                accountBusy = rememberUpdatedState(accountBusy),
                accountViewModel = accountViewModel,
                gate = rememberUpdatedState(gate),
                padding = paddingValues,
            )
        }

        // Drawn over the scaffold while the pack blocks, so the NavHost stays composed underneath.
        // The progress message falls back to the string resource when it is null.
        if (languagePackBlocking) {
            val progress = languagePackProgress
            AuthLoadingScreen(
                message = progress.message ?: stringResource(R.string.verify_waiting_language_pack),
                detail = progress.detail,
                footnote = progress.footnote,
                progressFraction = progress.fraction,
            )
        }

        // Confirm before a stop-triggered pack prep rewrites the trip's safety rules.
        val stopConfirm by guideViewModel.pendingStopConfirm.collectAsStateWithLifecycle()
        // The dialog is composed only while pendingStopConfirm holds a value, and
        // cancelPendingStopChange is handed to AaDialog as well as to the keep button.
        stopConfirm?.let { confirm ->
            val title = stringResource(R.string.stop_safety_title)
            // Example: removedNames of "Louvre" and "Orsay" become "Louvre, Orsay" in the
            // stop_safety_removed text, while an empty list uses the generic rewrite text instead.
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
                { guideViewModel.cancelPendingStopChange() },
                false,
            ) {
                pendingStopDialog(guideViewModel, confirm)
            }
        }
    }
}
/**
 * Reads the current value of a State holder; the one-line readers that follow do the same for the
 * other states collected above.
 */
fun authGateState(gate: State<AuthGateState>): AuthGateState = gate.value

fun isLanguagePackBlocking(languagePackBlocking: State<Boolean>): Boolean =
    languagePackBlocking.value

fun languagePackProgressOf(languagePackProgress: State<LanguagePackProgress>) =
    languagePackProgress.value

fun isAccountPaused(accountPaused: State<Boolean>): Boolean = accountPaused.value

fun isAccountBusy(accountBusy: State<Boolean>): Boolean = accountBusy.value

fun pendingJoinCode(pendingJoinCode: State<String?>): String? = pendingJoinCode.value

fun pendingEngage(pendingEngage: State<EngageRequest?>): EngageRequest? = pendingEngage.value

fun pendingVerifyHandle(pendingVerifyHandle: State<String?>): String? = pendingVerifyHandle.value

fun pendingResetHandle(pendingResetHandle: State<String?>): String? = pendingResetHandle.value

fun pendingConfirmEmailHandle(pendingConfirmEmailHandle: State<String?>): String? =
    pendingConfirmEmailHandle.value

fun currentBackStackEntry(navBackStackEntry: State<NavBackStackEntry?>): NavBackStackEntry? =
    navBackStackEntry.value

fun activeTripOf(activeTrip: State<TripEntity?>) =
    activeTrip.value

/**
 * Sets both system bars to the BrandColors.systemBar colour and turns off light appearance, so
 * icons on those bars draw light. It returns without changing anything when the view's context is
 * not an Activity.
 */
fun applySystemBarColors(view: View) {
    val window = (view.context as? Activity)?.window ?: return
    window.statusBarColor = BrandColors.systemBar.toArgb()
    window.navigationBarColor = BrandColors.systemBar.toArgb()
    val controller = WindowCompat.getInsetsController(window, view)
    controller.isAppearanceLightStatusBars = false
    controller.isAppearanceLightNavigationBars = false
}

fun signOutFrom(authViewModel: AuthViewModel) = authViewModel.signOut()

fun postAuthMessageOf(postAuthMessage: State<String?>): String? = postAuthMessage.value

fun pendingNotificationActionOf(pendingNotificationAction: State<GuideNotificationActions.Request?>): GuideNotificationActions.Request? =
    pendingNotificationAction.value

@Composable
fun AppSnackbarHost(rootSnackbarHostState: SnackbarHostState) {
    // The 8dp bottom padding lifts snackbars clear of whatever sits directly below the scaffold's
    // snackbar slot.
    AppChromeSnackbarHost(
        hostState = rootSnackbarHostState,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/** Bottom navigation bar drawn over a textured, dimmed background. */
@Composable
fun AppBottomBar(
    showBottomBar: Boolean,
    currentRoute: String?,
    profileTabSelected: Boolean,
    guideViewModel: GuideViewModel,
    navController: NavHostController,
    activeTrip: State<TripEntity?>,
) {
    // When false nothing is emitted, so the scaffold measures an empty bottom bar and gives the
    // content no bottom padding for it.
    if (showBottomBar) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The texture and the scrim use matchParentSize, so they take the size of the Column
            // below (bar plus spacer) without affecting it.
            Image(
                painter = painterResource(R.drawable.btn_create_tour_texture),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // A 30% black layer over the texture keeps the cream and gold tab colours in contrast
            // with it.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = 0.3f)),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The bar is fixed at 48dp with a transparent container and zero insets, so it
                // paints no background of its own and adds no padding for the system navigation
                // bar; the Spacer below covers that area instead.
                NavigationBar(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    containerColor = Color.Transparent,
                    tonalElevation = 0.dp,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                ) {
                    NavBarItems(
                        currentRoute = currentRoute,
                        profileTabSelected = profileTabSelected,
                        guideViewModel = guideViewModel,
                        navController = navController,
                        activeTrip = activeTrip,
                    )
                }
                // Extends the bar's background over the system navigation bar area.
                Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
            }
        }
    }
}
@Composable
private fun RowScope.NavBarItems(
    currentRoute: String?,
    profileTabSelected: Boolean,
    guideViewModel: GuideViewModel,
    navController: NavHostController,
    activeTrip: State<TripEntity?>,
) {
    // Leaves the guide chat resume cleared. The && short-circuits: on trip_setup nothing else
    // happens, otherwise it pops to an existing trip_setup entry, and only if that pop returns
    // false does it push a new one.
    fun onToursClick() {
        guideViewModel.clearGuideChatResume()
        if (currentRoute != "trip_setup" && !navController.popBackStack("trip_setup", inclusive = false)) {
            navController.navigate("trip_setup") { launchSingleTop = true }
        }
    }
    val toursSelected = currentRoute == "trip_setup"
    // The Guide tab also stays highlighted on the tour settings screen opened from it.
    val guideSelected =
        currentRoute == "active_trip" || currentRoute == "tour_settings"
    // currentRoute is the pattern "tour_map/{tripId}", so the prefix check matches the map of any
    // trip.
    val mapSelected = currentRoute?.startsWith("tour_map") == true
    val profileSelected = profileTabSelected
    val trip = activeTrip.value
    // Guide and Map tabs exist only for a trip whose id is positive; for example a trip with id 0,
    // or no trip, leaves just Tours and Profile.
    val hasActiveTour = trip != null && trip.id > 0L
    // Tours is always the first tab and is highlighted only on trip_setup itself.
    NavigationBarItem(
        selected = toursSelected,
        onClick = { onToursClick() },
        icon = {
            Icon(
                Icons.Outlined.Luggage,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
        },
        label = {
            Text(
                text = "Tours",
                fontSize = 10.sp,
                lineHeight = 12.sp,
                maxLines = 2,
                softWrap = true,
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = BrandColors.gold,
            selectedTextColor = BrandColors.gold,
            unselectedIconColor = BrandColors.cream.copy(alpha = 0.75f),
            unselectedTextColor = BrandColors.cream.copy(alpha = 0.75f),
            indicatorColor = BrandColors.navy.copy(alpha = 0.55f),
        ),
    )
    if (hasActiveTour) {
        NavigationBarItem(
            selected = guideSelected,
            onClick = {
                if (currentRoute != "active_trip") {
                    // launchSingleTop stops a second active_trip entry being stacked when the top
                    // entry already is one.
                    navController.navigate("active_trip") { launchSingleTop = true }
                }
            },
            icon = {
                Icon(
                    Icons.Outlined.Headphones,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
            },
            label = {
                Text(
                    text = "Guide",
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    maxLines = 2,
                    softWrap = true,
                )
            },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = BrandColors.gold,
                selectedTextColor = BrandColors.gold,
                unselectedIconColor = BrandColors.cream.copy(alpha = 0.75f),
                unselectedTextColor = BrandColors.cream.copy(alpha = 0.75f),
                indicatorColor = BrandColors.navy.copy(alpha = 0.55f),
            ),
        )
        // The trip id is read from the State at click time, not when the bar was composed, so the
        // map opens for the trip that is active at the moment of the tap.
        NavigationBarItem(
            selected = mapSelected,
            onClick = {
                val tId = activeTrip.value?.id
                if (tId != null) {
                    // Routes.tourMap fills the trip id into the tour_map path.
                    val dest = Routes.tourMap(tId)
                    if (currentRoute != dest) {
                        navController.navigate(dest) { launchSingleTop = true }
                    }
                }
            },
            icon = {
                Icon(
                    Icons.Outlined.Route,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
            },
            label = {
                Text(
                    text = "Map",
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    maxLines = 2,
                    softWrap = true,
                )
            },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = BrandColors.gold,
                selectedTextColor = BrandColors.gold,
                unselectedIconColor = BrandColors.cream.copy(alpha = 0.75f),
                unselectedTextColor = BrandColors.cream.copy(alpha = 0.75f),
                indicatorColor = BrandColors.navy.copy(alpha = 0.55f),
            ),
        )
    }
    // Profile is always the last tab and uses profileTabSelected, so it stays lit on account, help
    // and subscription screens.
    NavigationBarItem(
        selected = profileSelected,
        onClick = {
            if (currentRoute != "profile") {
                // Everything above trip_setup is popped before profile is pushed, so moving
                // between tabs keeps the stack at setup plus one screen instead of growing it.
                navController.navigate("profile") {
                    launchSingleTop = true
                    popUpTo("trip_setup") { inclusive = false }
                }
            }
        },
        icon = {
            Icon(
                Icons.Outlined.Person,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
        },
        label = {
            Text(
                text = "Profile",
                fontSize = 10.sp,
                lineHeight = 12.sp,
                maxLines = 2,
                softWrap = true,
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = BrandColors.gold,
            selectedTextColor = BrandColors.gold,
            unselectedIconColor = BrandColors.cream.copy(alpha = 0.75f),
            unselectedTextColor = BrandColors.cream.copy(alpha = 0.75f),
            indicatorColor = BrandColors.navy.copy(alpha = 0.55f),
        ),
    )
}

/**
 * Hosts the NavHost inside the scaffold's content slot, passing the same controller, view models
 * and State holders into the graph builder.
 */
@Composable
private fun AppNavGraphContent(
    showBottomBar: Boolean,
    navController: NavHostController,
    startDestination: String,
    authViewModel: AuthViewModel,
    guideViewModel: GuideViewModel,
    context: Context,
    accountPaused: State<Boolean>,
    accountBusy: State<Boolean>,
    accountViewModel: AccountViewModel,
    gate: State<AuthGateState>,
    padding: PaddingValues,
) {
    // The navigation-bar insets are consumed only while the bottom bar is shown;
    // otherwise the nested content still receives them.
    val navBarInset =
        if (showBottomBar) WindowInsets.navigationBars else WindowInsets(0, 0, 0, 0)
    // padding carries the scaffold's bottom bar height. consumeWindowInsets marks the navigation
    // bar inset as already handled whenever the bar and its spacer are showing, so screens inside
    // do not pad for it a second time.
    Box(
        modifier = Modifier
            .padding(padding)
            .consumeWindowInsets(navBarInset),
    ) {
        // The graph itself is built by appNavGraph on this NavGraphBuilder.
        NavHost(
            navController = navController,
            startDestination = startDestination,
            builder = {
                appNavGraph(
                    navController,
                    authViewModel,
                    guideViewModel,
                    context,
                    accountViewModel,
                    gate,
                    accountPaused,
                    accountBusy,
                )
            },
        )
    }
}
/**
 * Registers every route on the NavHost. Inside each composable block, this is the
 * AnimatedContentScope and it is the NavBackStackEntry, which most destination helpers take. Route
 * strings here must stay identical to the ones compared or popped to elsewhere, such as in
 * profileTabSelected and in reauthScreenContent's popUpTo.
 */
internal fun NavGraphBuilder.appNavGraph(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    guideViewModel: GuideViewModel,
    context: Context,
    accountViewModel: AccountViewModel,
    gate: State<AuthGateState>,
    accountPaused: State<Boolean>,
    accountBusy: State<Boolean>,
) {
    // The auth screen uses the shared authViewModel, the same instance whose gate drives the
    // redirects in AppNavGraph.
    composable(route = "auth") {
        AuthScreen(viewModel = authViewModel)
    }

    // The setup screen is the base most other navigations pop back to with popUpTo("trip_setup").
    composable(route = "trip_setup") {
                TripSetupDestination(navController, guideViewModel, this, it)
            }

    composable(route = "quick_start") {
                QuickStartDestination(navController, guideViewModel, this, it)
            }

    // Every query argument has a default, so navigating to plain "create_tour" still matches; seed
    // and resumeTripId then arrive as empty strings, autoMic as true and muted as false.
    composable(
        route = "create_tour?seed={seed}&autoMic={autoMic}&muted={muted}&resumeTripId={resumeTripId}",
        arguments = listOf(
            navArgument("seed") { type = NavType.StringType; defaultValue = "" },
            navArgument("autoMic") { type = NavType.BoolType; defaultValue = true },
            navArgument("muted") { type = NavType.BoolType; defaultValue = false },
            navArgument("resumeTripId") { type = NavType.StringType; defaultValue = "" },
        ),
    ) {
                // accountPaused.value and accountBusy.value are read while this destination
                // composes, so a change to either recomposes it with the new flags.
                createTourScreen(
                    navController = navController,
                    guideViewModel = guideViewModel,
                    context = context,
                    gatePaused = accountPaused.value,
                    gateBusy = accountBusy.value,
                    entry = it,
                )
            }

    // Opening plain "edit_tour" gives placeId 0 through longArgument, and an empty placeType and
    // placeName.
    composable(
        route = "edit_tour?placeId={placeId}&placeType={placeType}&placeName={placeName}",
        arguments = listOf(
            navArgument("placeId") { longArgument() },
            navArgument("placeType") { type = NavType.StringType; defaultValue = "" },
            navArgument("placeName") { type = NavType.StringType; defaultValue = "" },
        ),
    ) {
                // The State holders themselves are passed, so EditTripEntry reads their current
                // values during its own composition.
                EditTripEntry(guideViewModel, navController, context, accountPaused, accountBusy, it)
            }

    composable(route = "active_trip") {
                ActiveTripRoute(navController, guideViewModel, accountPaused, accountBusy, context, it)
            }

    composable(route = "tour_settings") {
                TourSettingsRoute(navController, it)
            }

    // tripId is a path argument declared as Long with no default, so this route is matched only
    // when a trip id segment is present.
    composable(
        route = "tour_map/{tripId}",
        arguments = listOf(navArgument("tripId") { longArgumentType() }),
    ) {
                // Unlike the edit route, the map receives plain Boolean values unwrapped from
                // State here.
                tourMapScreen(navController, guideViewModel, accountPaused.value, accountBusy.value, it)
            }

    composable(route = "profile") {
                // profileHubDestination returns a composable lambda, which is called here with the
                // scope and entry of this block.
                profileHubDestination(navController)(this, it)
            }

    composable(route = "subscription") {
                subscriptionDestination(navController)(this, it)
            }

    composable(route = "profile/allowance") {
                allowanceDestination(navController)(this, it)
            }

    composable(route = "profile/details") {
                profileDetailsContent(navController, this, it)
            }

    // hasAvatar is a Boolean argument that falls back to false when the query omits it.
    composable(
        route = "profile/photo?hasAvatar={hasAvatar}",
        arguments = listOf(
            navArgument("hasAvatar") { hasAvatarArgument() },
        ),
    ) {
                profilePhotoContent(navController, this, it)
            }

    composable(route = "settings") {
                settingsContent(navController, this, it)
            }

    composable(route = "settings/voice") {
                voiceContent(navController, this, it)
            }

    composable(route = "settings/notifications") {
                notificationsScreenContent(navController, this, it)
            }

    composable(route = "settings/debug") {
                debugToolsScreenContent(navController, this, it)
            }

    // subject and body both default to empty strings, so plain "help" opens an empty form.
    composable(
        route = "help?subject={subject}&body={body}",
        arguments = listOf(
            navArgument("subject") { helpSubjectArgument() },
            navArgument("body") { helpBodyArgument() },
        ),
    ) { helpScreenContent(navController, this, it) }

    composable(route = "profile/safety") {
                safetyListScreenContent(navController, this, it)
            }

    // An omitted reason defaults to "password" and opens the password flow.
    composable(
        route = "account/reauth?reason={reason}",
        arguments = listOf(
            navArgument("reason") { reauthReasonArgument() },
        ),
    ) {
                reauthScreenContent(accountViewModel, navController, guideViewModel, context, this, it)
            }

    composable(route = "account/password") {
                changePasswordEntry(accountViewModel, navController, this, it)
            }

    composable(route = "account/email") {
                changeEmailEntry(accountViewModel, navController, this, it)
            }

    composable(route = "account/delete") {
                deleteAccountEntry(accountViewModel, navController, this, it)
            }

    // handleArgument(this) makes h a String argument with an empty default.
    composable(
        route = "auth/verify?h={h}",
        arguments = listOf(navArgument("h") { handleArgument(this) }),
    ) {
        verifyEmailEntry(gate, navController, authViewModel, this, it)
    }

    // HANDLE_ARG is a single prebuilt argument with the same String type and empty default as the
    // verify route's h.
    composable(
        route = "auth/reset?h={h}",
        arguments = listOf(HANDLE_ARG),
    ) { resetPasswordDestination(navController, authViewModel, it) }

    // The confirm route reuses the h name with its own prebuilt argument, CONFIRM_HANDLE_ARG.
    composable(
        route = "account/confirm?h={h}",
        arguments = listOf(CONFIRM_HANDLE_ARG),
    ) { confirmEmailDestination(navController, it) }
}
/**
 * Wires the setup screen's callbacks. Starting or continuing a trip both push active_trip
 * single-top, while new or resumed tours go through the create_tour route with its query
 * arguments.
 */
@Composable
private fun TripSetupDestination(
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The setup screen receives the shared guideViewModel as its view model, so it uses the same
    // instance as the rest of the graph.
    TripSetupScreen(
        onTripStarted = {
            navController.navigate("active_trip") {
                launchSingleTop = true
            }
        },
        onContinueTrip = {
            navController.navigate("active_trip") {
                launchSingleTop = true
            }
        },
        onCreateTour = { seed, autoMic, muted ->
            // The seed and the setup-flow toggles ride the nav args through to the tour.
            navController.navigate(
                Routes.createTour(seed, autoMic, muted),
            )
        },
        onResumeIncompleteTour = { tripId ->
            // Hand the tapped trip's id into the tour flow with no seed.
            navController.navigate(
                Routes.createTour(autoMic = true, muted = false, resumeTripId = tripId),
            )
        },
        onQuickStart = {
            navController.navigate("quick_start")
        },
        onSiteGuideStarted = { tripId, opener ->
            // Arm the spoken opener, then select the trip and open the
            // active-trip map once the selection is done.
            guideViewModel.armQuickStartOpener(tripId, opener.orEmpty())
            guideViewModel.selectTrip(tripId) {
                // Navigation waits for selectTrip's callback, so active_trip is opened only after
                // the trip has been selected.
                navController.navigate("active_trip") {
                    launchSingleTop = true
                }
            }
        },
        onOpenSettings = {
            navController.navigate("settings")
        },
        viewModel = guideViewModel,
    )
}

@Composable
private fun QuickStartDestination(
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Back simply pops; starting arms the opener and selects the trip before navigating.
    QuickStartScreen(
        onBack = {
            navController.popBackStack()
        },
        onStarted = { tripId, opener ->
            guideViewModel.armQuickStartOpener(tripId, opener.orEmpty())
            guideViewModel.selectTrip(tripId) {
                // Runs inside selectTrip's completion callback, after the opener has been armed
                // for that trip id.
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

private fun stringArgumentWithEmptyDefault(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
    navArgument.defaultValue = ""
}

private fun trueBoolArgument(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.BoolType
    navArgument.defaultValue = true
}

private fun falseBoolArgument(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.BoolType
    navArgument.defaultValue = false
}

private fun otherStringArgumentWithEmptyDefault(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
    navArgument.defaultValue = ""
}
/**
 * The create_tour destination: reads the seed, the autoMic / muted flags and the trip to resume
 * from [entry], and covers the screen with the pause overlay while the account is paused.
 */
@Composable
private fun createTourScreen(
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    context: Context,
    gatePaused: Boolean,
    gateBusy: Boolean,
    entry: NavBackStackEntry,
) {
    // The account flags arrive as values read by the caller during composition.
    val accountBusy = gateBusy
    val accountPaused = gatePaused
            // A blank seed means no seed.
            val seed = (entry.arguments?.getString("seed") ?: "").ifBlank { null }
            // The route declares defaults, so the bundle normally holds both flags; the fallbacks
            // true and false apply only when arguments is null. For example plain "create_tour"
            // gives autoMic true and muted false.
            val autoMic = entry.arguments?.getBoolean("autoMic") ?: true
            val muted = entry.arguments?.getBoolean("muted") ?: false
            // Only positive trip ids are resumed.
            val resumeTripId = entry.arguments?.getString("resumeTripId")
                ?.toLongOrNull()
                ?.takeIf { it > 0L }

            // With the resumeTripId text as the only input, the default "" and any non-number give
            // no resume, "42" resumes trip 42, and "0" or "-3" give no resume.
            Box(modifier = Modifier.fillMaxSize()) {
                CreateTourScreen(
                    onBack = { navController.popBackStack() },
                    onTourCreated = { tripId ->
                        guideViewModel.selectTrip(tripId) {
                            // popUpTo("trip_setup") without inclusive removes create_tour and
                            // anything else above setup, so back from the new tour returns to
                            // setup.
                            navController.navigate("active_trip") {
                                popUpTo("trip_setup")
                                launchSingleTop = true
                            }
                        }
                    },
                    resumeTripId = resumeTripId,
                    onOpenProfile = {
                        navController.navigate("profile") {
                            launchSingleTop = true
                            popUpTo("trip_setup") { inclusive = false }
                        }
                    },
                    onOpenSettings = { navController.navigate("settings") },
                    onReportMessage = { msg ->
                        navController.navigate(
                            Routes.help(
                                msg.reportHelpSubject(context),
                                msg.reportHelpBody(context, null),
                            ),
                        )
                    },
                    dashboardSeed = seed,
                    autoMic = autoMic,
                    startMuted = muted,
                )
                // The overlay is emitted after the screen inside the same Box, so it draws over
                // it.
                if (accountPaused) {
                    AccountPausedOverlay(
                        onUnpause = { navController.navigate(Routes.accountReauth("resume")) },
                        busy = accountBusy,
                    )
                }
            }
}

/**
 * Makes placeId a Long argument that defaults to 0.
 */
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
    // Collects activeTrip again here rather than taking it from the caller, so this destination
    // recomposes when the trip changes.
    val activeTrip by guideViewModel.activeTrip.collectAsStateWithLifecycle()
    val trip = activeTrip
    // Bundle.getLong gives 0 when placeId is missing, and both strings fall back to empty; these
    // seed the place that the edit screen opens on.
    val editPlaceId = editEntry.arguments?.getLong("placeId") ?: 0L
    val editPlaceType = editEntry.arguments?.getString("placeType") ?: ""
    val editPlaceName = editEntry.arguments?.getString("placeName") ?: ""
    // With no active trip there is nothing to edit, so the else branch leaves the screen.
    if (trip != null) {
        Box(modifier = Modifier.fillMaxSize()) {
        // Each callback is remembered with the values it uses as keys, so ProfileDetails-style
        // stable lambdas reach CreateTourScreen and are rebuilt only when a key changes.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The edit screen reports the saved plan's trip id. The plan is applied, and only in its
        // callback is the editor popped and the saved message shown.
        val onApplyPlan = remember(guideViewModel, navController, context) {
            { newTripId: Long ->
                guideViewModel.applySavedTourPlan(newTripId) {
                    navController.popBackStack()
                    guideViewModel.showMessage(
                        context.getString(R.string.msg_plan_saved),
                    )
                }
            }
        }
        // After the trip ends, trip_setup is pushed with popUpTo("trip_setup") inclusive, which
        // removes the old setup entry and everything above it and leaves a fresh setup screen as
        // the only entry.
        val onEndTrip = remember(guideViewModel, navController) {
            {
                guideViewModel.endCurrentTrip {
                    navController.navigate("trip_setup") {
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
                    popUpTo("trip_setup") { inclusive = false }
                }
            }
        }
        val onSettings = remember(navController) { { navController.navigate("settings") } }
        // The trip is a key because the report body uses its serverTripId; a different trip
        // rebuilds the lambda.
        val onSendHelp = remember(navController, context, trip) {
            { msg: ChatMessageItem ->
                navController.navigate(
                    Routes.help(
                        subject = msg.reportHelpSubject(context),
                        body = msg.reportHelpBody(context, trip.serverTripId),
                    ),
                )
            }
        }
        CreateTourScreen(
            onBack = onBack,
            onTourCreated = onApplyPlan,
            editingTripId = trip.id,
            onTourDeleted = onEndTrip,
            onOpenProfile = onProfile,
            onOpenSettings = onSettings,
            onReportMessage = onSendHelp,
            initialEditPlaceId = editPlaceId,
            initialEditPlaceType = editPlaceType,
            initialEditPlaceName = editPlaceName,
        )
        // Reading accountPaused.value in composition makes the overlay appear and disappear as the
        // account state changes.
        if (accountPaused.value) {
            val reauthBusy = accountBusy.value
            val onReauth = remember(navController) {
                { navController.navigate(Routes.accountReauth("resume")) }
            }
            AccountPausedOverlay(onUnpause = onReauth, busy = reauthBusy)
        }
        }
    } else {
        // LaunchedEffect(Unit) pops once per entry into composition rather than on every
        // recomposition while the trip stays null.
        LaunchedEffect(Unit) { navController.popBackStack() }
    }
}
@Composable
private fun AnimatedContentScope.ActiveTripRoute(
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    accountPaused: State<Boolean>,
    accountBusy: State<Boolean>,
    context: Context,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // The Box lets the pause overlay below draw over the active-trip screen.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ActiveTripScreen(
            viewModel = guideViewModel,
            onEditTour = {
                // Ignored while a trip is still being opened.
                if (!guideViewModel.tripOpenProgress.value.active) {
                    // A paused account gets a message instead of the editor.
                    if (accountPaused.value) {
                        guideViewModel.showMessage(
                            context.getString(R.string.nav_account_paused_edit_tour),
                        )
                    } else {
                        // Routes.editTour with no arguments opens the editor with its default
                        // place values.
                        navController.navigate(Routes.editTour())
                    }
                }
            },
            onOpenTourSettings = { navController.navigate("tour_settings") },
            onOpenSettings = { navController.navigate("settings") },
            onOpenSubscription = { navController.navigate("subscription") },
            onReportUser = { displayName, userId, serverTripId ->
                val tripBit = serverTripId?.takeIf { it > 0L }?.let {
                    // Only a positive server trip id adds the trip text. For example null or 0
                    // give an empty string, so the prefilled body has no trip part.
                    context.getString(R.string.user_safety_report_trip_bit, it)
                }.orEmpty()
                navController.navigate(
                    Routes.help(
                        subject = context.getString(R.string.user_safety_report_subject, displayName),
                        body = context.getString(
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
                        subject = msg.reportHelpSubject(context),
                        body = msg.reportHelpBody(context, trip?.serverTripId),
                    ),
                )
            },
            onBackToSetup = {
                guideViewModel.clearGuideChatResume()
                // Reuse an existing trip setup entry; only push a new one if none is on the stack.
                if (!navController.popBackStack("trip_setup", inclusive = false)) {
                    // launchSingleTop keeps this from stacking a second trip_setup on top of an
                    // existing one.
                    navController.navigate("trip_setup") {
                        launchSingleTop = true
                    }
                }
            },
        )
        // As on the other trip screens, a paused account covers the screen and offers
        // reauthentication with the "resume" reason.
        if (accountPaused.value) {
            AccountPausedOverlay(
                onUnpause = { navController.navigate(Routes.accountReauth("resume")) },
                busy = accountBusy.value,
            )
        }
    }
}

@Composable
private fun AnimatedContentScope.TourSettingsRoute(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // Tour settings only needs a way back.
    TourSettingsScreen(
        onBack = { navController.popBackStack() },
    )
}

/** Declares a navigation argument as a Long. */
private fun NavArgumentBuilder.longArgumentType() {
    // No default is set, so the argument must be supplied in the path.
    type = NavType.LongType
}
/**
 * The tour_map destination: the map of the trip named by the tripId argument, covered by the pause
 * overlay while the account is paused.
 */
@Composable
private fun tourMapScreen(
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    accountPaused: Boolean,
    accountBusy: Boolean,
    entry: NavBackStackEntry,
) {
            // A missing tripId reads as 0 from the bundle; the route's path argument normally
            // supplies it.
            val tripId = entry.arguments?.getLong("tripId") ?: 0L

            Box(modifier = Modifier.fillMaxSize()) {
                // Sending free text hands the message to the guide view model and then pops off
                // the map. The trailing Unit in these lambdas makes each one return Unit
                // regardless of what the last call returns.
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
                    // Unpausing goes through reauthentication with the "resume" reason, which
                    // reauthScreenContent maps to ReauthReason.Resume.
                    com.lanvotia.anyaudioguide.ui.account.AccountPausedOverlay(
                        onUnpause = {
                            navController.navigate(Routes.accountReauth("resume"))
                        },
                        busy = accountBusy,
                    )
                }
            }
}
/** Profile hub destination: back, profile sub-screens, settings, help, subscription and sign-out. */
private fun profileHubDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfileHubScreen(
        { navController.popBackStack() },
        { navController.navigate("profile/details") },
        { hasAvatar: Boolean -> navController.navigate(Routes.profilePhoto(hasAvatar)) },
        { navController.navigate("settings") },
        { navController.navigate("settings/notifications") },
        { navController.navigate("profile/safety") },
        { navController.navigate(Routes.help()) },
        { navController.navigate("subscription") },
        { navController.navigate("profile/allowance") },
        { navController.navigate(Routes.accountReauth("password")) },
        {
            // Clears the whole back stack before showing the auth flow.
            navController.navigate("auth") {
                // popUpTo(0) inclusive empties the back stack, so back from auth cannot reach the
                // profile.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        },
    )
}

/** Subscription destination: back plus re-authenticated pause and resume actions. */
private fun subscriptionDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SubscriptionScreen(
        { navController.popBackStack() },
        { navController.navigate(Routes.accountReauth("pause")) },
        { navController.navigate(Routes.accountReauth("resume")) },
    )
}

/** Allowance destination. */
private fun allowanceDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    AllowanceScreen(
        { navController.popBackStack() },
        { navController.navigate("subscription") },
    )
}
private fun NavHostController.navigateBack() { popBackStack() }
private fun NavHostController.navigateToSubscription() { navigate("subscription") }

/**
 * Callbacks are remembered against navController so the details screen gets the same lambda
 * instances across recompositions; each one forwards to a small NavHostController extension below.
 */
@Composable
internal fun profileDetailsContent(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.profileDetailsBack() } }
    val onPhotoClick = remember(navController) { { hasAvatar: Boolean -> navController.navigateToProfilePhoto(hasAvatar) } }
    val onEmailReauth = remember(navController) { { navController.navigateToEmailReauth() } }
    val onPasswordReauth = remember(navController) { { navController.navigateToPasswordReauth() } }
    val onDeleteReauth = remember(navController) { { navController.navigateToDeleteReauth() } }
    ProfileDetailsScreen(
        onBack = onBack,
        onPhotoClick = onPhotoClick,
        onEmailReauthRequired = onEmailReauth,
        onPasswordReauthRequired = onPasswordReauth,
        onDeleteReauthRequired = onDeleteReauth,
    )
}

/**
 * Each reason string maps to a ReauthReason in reauthScreenContent; after a successful reauth,
 * "email" and "delete" continue to account/email and account/delete, while "password" and unknown
 * reasons continue to account/password.
 */
private fun NavHostController.navigateToEmailReauth() { navigate(Routes.accountReauth("email")) }
private fun NavHostController.navigateToPasswordReauth() { navigate(Routes.accountReauth("password")) }
private fun NavHostController.navigateToDeleteReauth() { navigate(Routes.accountReauth("delete")) }

private fun NavHostController.profileDetailsBack() { popBackStack() }

/**
 * Routes.profilePhoto puts the flag into the profile/photo route, where hasAvatarArgument reads it
 * back.
 */
private fun NavHostController.navigateToProfilePhoto(hasAvatar: Boolean) {
    navigate(Routes.profilePhoto(hasAvatar))
}

@Composable
internal fun profilePhotoContent(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val args = entry.arguments
    // The == true comparison turns missing arguments into false.
    val hasAvatar = args?.getBoolean("hasAvatar") == true
    val onBack = remember(navController) { { navController.profilePhotoBack() } }
    // Saving and going back both just pop back to the previous screen.
    val onDismiss = remember(navController) { { navController.profilePhotoDismiss() } }
    ProfilePhotoScreen(
        hasExistingAvatar = hasAvatar,
        onBack = onBack,
        onSaved = onDismiss,
    )
}

private fun NavHostController.profilePhotoBack() { popBackStack() }

private fun NavHostController.profilePhotoDismiss() { popBackStack() }


/**
 * Settings links to voice, notifications and debug tools, each pushed on top of it.
 */
@Composable
internal fun settingsContent(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    it: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.settingsBack() } }
    val onVoiceClick = remember(navController) { { navController.navigateToVoiceSettings() } }
    val onNotificationsClick = remember(navController) { { navController.navigateToNotificationSettings() } }
    val onDebugClick = remember(navController) { { navController.navigateToDebugSettings() } }
    SettingsScreen(
        onBack = onBack,
        onVoiceClick = onVoiceClick,
        onNotificationsClick = onNotificationsClick,
        onDebugClick = onDebugClick,
    )
}

private fun NavHostController.navigateToVoiceSettings() { navigate("settings/voice") }
private fun NavHostController.navigateToNotificationSettings() { navigate("settings/notifications") }
private fun NavHostController.navigateToDebugSettings() { navigate("settings/debug") }

// Falls back to trip setup when there is nothing to pop back to.
private fun NavHostController.settingsBack() {
    // popBackStack returns false when nothing could be popped, for example when settings is the
    // only entry; setup is then pushed so the user is not left stranded.
    if (!popBackStack()) {
        navigate("trip_setup") { launchSingleTop = true }
    }
}

@Composable
internal fun voiceContent(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    it: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.voiceBack() } }
    VoiceScreen(onBack = onBack)
}

// Falls back to settings when there is nothing to pop back to.
private fun NavHostController.voiceBack() {
    // The same fallback as settingsBack, one level down: with nothing to pop, the voice screen
    // leads to settings.
    if (!popBackStack()) {
        navigate("settings") { launchSingleTop = true }
    }
}

/**
 * Argument builder for the profile-photo route: hasAvatar is a Boolean that defaults to false.
 */
private fun NavArgumentBuilder.hasAvatarArgument() {
    type = NavType.BoolType
    defaultValue = false
}
@Composable
private fun changePasswordEntry(
    accountViewModel: AccountViewModel,
    navController: androidx.navigation.NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Going back clears the reauth token before leaving, so a new attempt has to reauthenticate
    // again.
    ChangePasswordScreen(
        onBack = {
            accountViewModel.clearReauthToken()
            navController.popBackStack()
        },
        onSuccess = {
            // Return to Profile Details.
            navController.popBackStack("profile/details", inclusive = false)
        },
    )
}

@Composable
private fun changeEmailEntry(
    accountViewModel: AccountViewModel,
    navController: androidx.navigation.NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    ChangeEmailScreen(
        onBack = {
            accountViewModel.clearReauthToken()
            navController.popBackStack()
        },
        onSuccess = {
            // Return to Profile Details.
            navController.popBackStack("profile/details", inclusive = false)
        },
    )
}

@Composable
private fun deleteAccountEntry(
    accountViewModel: AccountViewModel,
    navController: androidx.navigation.NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    DeleteAccountScreen(
        onBack = {
            accountViewModel.clearReauthToken()
            navController.popBackStack()
        },
        onNavigateToReauth = {
            // Route the user through the reauth wrapper, removing the
            // delete screen from the back stack.
            navController.navigate(Routes.accountReauth("pause")) {
                // Removing account/delete means back from the reauth screen returns to whatever
                // was below the delete screen.
                popUpTo("account/delete") { inclusive = true }
            }
        },
        onNavigateToResume = {
            navController.navigate(Routes.accountReauth("resume")) {
                // Resume follows the same stack handling as pause, only with the "resume" reason.
                popUpTo("account/delete") { inclusive = true }
            }
        },
        onDeletionWindowExpired = {
            navController.navigate("auth") {
                // An expired deletion window ends at auth with an empty back stack.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        },
    )
}

private fun handleArgument(builder: NavArgumentBuilder) {
    // Shared by the verify route for its h argument.
    builder.type = NavType.StringType
    // Empty default when the `h` argument is absent.
    builder.defaultValue = ""
}

// Email-verification landing. When the user is signed in we pop back;
// otherwise we navigate to the Auth root and clear the back stack.
@Composable
private fun verifyEmailEntry(
    gate: State<AuthGateState>,
    navController: androidx.navigation.NavHostController,
    authViewModel: AuthViewModel,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // A missing h becomes an empty handle rather than null.
    val handle = entry.arguments?.getString("h").orEmpty()
    VerifyEmailScreen(
        handle = handle,
        onComplete = {
            if (gate.value is AuthGateState.SignedIn) {
                // The gate is read through its State at completion time. Signed in, the user
                // returns to the previous screen; otherwise auth replaces the whole stack.
                navController.popBackStack()
            } else {
                navController.navigate("auth") {
                    popUpTo(0) { inclusive = true }
                }
            }
        },
        onBack = {
            navController.navigate("auth") {
                popUpTo(0) { inclusive = true }
            }
        },
        viewModel = authViewModel,
    )
}
/** Clears the whole back stack, including the start destination. */
private fun NavOptionsBuilder.popUpToStartInclusive() = popUpTo(0) { inclusive = true }

/**
 * Built once when the file loads and reused each time the graph is built.
 */
private val HANDLE_ARG = navArgument("h") { type = NavType.StringType; defaultValue = "" }

@Composable
private fun AnimatedContentScope.resetPasswordDestination(
    nav: NavHostController,
    authViewModel: AuthViewModel,
    entry: NavBackStackEntry,
) {
    // The reset code is the h argument, or empty when it is missing.
    val code = entry.arguments?.getString("h").orEmpty()
    // Both exits go back to auth with a cleared back stack.
    ResetPasswordScreen(
        code = code,
        onBack = { nav.navigate("auth") { popUpToStartInclusive() } },
        onSignedIn = { nav.navigate("auth") { popUpToStartInclusive() } },
        authViewModel = authViewModel,
    )
}

/**
 * A separate prebuilt argument with the same name, type and default as HANDLE_ARG, used only by
 * the confirm route.
 */
private val CONFIRM_HANDLE_ARG = navArgument("h") { type = NavType.StringType; defaultValue = "" }

/** Email confirmation destination; reads the handle from the `h` argument. */
@Composable
private fun AnimatedContentScope.confirmEmailDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing h gives an empty code string.
    val code = entry.arguments?.getString("h").orEmpty()
    ConfirmEmailScreen(
        code = code,
        onBack = { nav.popBackStack() },
        onOpenProfile = { nav.popBackStack("profile", inclusive = false) },
    )
}

/**
 * Buttons of the pending stop-change dialog: keep cancels the pending change, apply confirms it.
 * Apply is shown as destructive when the change removes stops.
 */
@Composable
private fun RowScope.pendingStopDialog(vm: GuideViewModel, p: PendingStopConfirm) {
    // Keep calls the same cancel as dismissing the dialog, so both leave the trip unchanged.
    AaDialogSecondary(stringResource(R.string.stop_safety_keep), { vm.cancelPendingStopChange() })
    // Apply is flagged destructive exactly when removedNames is non-empty, matching the body text
    // that names the removed stops.
    AaDialogPrimary(
        stringResource(R.string.stop_safety_apply),
        { vm.confirmPendingStopChange() },
        destructive = p.removedNames.isNotEmpty(),
    )
}
// Composable destination builders and navigation actions for the
// notifications, debug tools, help, safety list and reauthentication
// screens, along with their argument helpers.
@Composable
fun notificationsScreenContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // With nothing to pop, back falls through to settings single-top, the same as voiceBack.
    NotificationsScreen(
        onBack = {
            if (!navController.popBackStack()) {
                navController.navigate("settings") {
                    launchSingleTop = true
                }
            }
        },
    )
}

@Composable
fun debugToolsScreenContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Debug tools use the same back rule, ending at settings when the stack is empty.
    DebugToolsScreen(
        onBack = {
            if (!navController.popBackStack()) {
                navController.navigate("settings") {
                    launchSingleTop = true
                }
            }
        },
    )
}

// Optional string argument that defaults to empty.
fun NavArgumentBuilder.helpSubjectArgument() {
    // Used for the help route's subject.
    type = NavType.StringType
    defaultValue = ""
}

// Optional string argument that defaults to empty.
fun NavArgumentBuilder.helpBodyArgument() {
    // Used for the help route's body.
    type = NavType.StringType
    defaultValue = ""
}

@Composable
fun helpScreenContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Missing subject or body become empty strings that seed the help form.
    val subject = entry.arguments?.getString("subject").orEmpty()
    val body = entry.arguments?.getString("body").orEmpty()
    HelpScreen(
        onBack = { navController.popBackStack() },
        initialSubject = subject,
        initialBody = body,
    )
}

@Composable
fun safetyListScreenContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The safety list only needs a way back.
    SafetyListScreen(
        onBack = { navController.popBackStack() },
    )
}

// Reauthentication reason argument, defaulting to a password change.
fun NavArgumentBuilder.reauthReasonArgument() {
    // Matches the else branch in reauthScreenContent, which also treats anything unrecognised as a
    // password change.
    type = NavType.StringType
    defaultValue = "password"
}

@Composable
fun reauthScreenContent(
    accountViewModel: AccountViewModel,
    navController: NavHostController,
    guideViewModel: GuideViewModel,
    context: Context,
    composable: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Example: "resume" gives Resume, "delete" gives Delete, and a missing or unknown reason such
    // as "foo" gives Password.
    val reason = when (entry.arguments?.getString("reason")) {
        "resume" -> ReauthReason.Resume
        "pause" -> ReauthReason.Pause
        "email" -> ReauthReason.Email
        "delete" -> ReauthReason.Delete
        else -> ReauthReason.Password
    }
    // Backing out clears the reauth token before popping, the same as the account screens that
    // follow reauth.
    ReauthScreen(
        reason = reason,
        onBack = {
            accountViewModel.clearReauthToken()
            navController.popBackStack()
        },
        onContinue = {
            when (reason) {
                ReauthReason.Pause -> {
                    // The pause completes before the snackbar message is shown and the stack is
                    // popped back to the profile hub, leaving reauth and any screens above profile
                    // behind.
                    accountViewModel.pauseAccount {
                        val msg = context.getString(R.string.nav_account_paused_snackbar)
                        guideViewModel.showMessage(msg)
                        navController.popBackStack("profile", inclusive = false)
                    }
                }
                ReauthReason.Resume -> {
                    // Resume mirrors pause: message first, then pop back to profile.
                    accountViewModel.resumeAccount {
                        val msg = context.getString(R.string.nav_account_resumed_snackbar)
                        guideViewModel.showMessage(msg)
                        navController.popBackStack("profile", inclusive = false)
                    }
                }
                else -> {
                    // Email, Delete and Password each continue to their own account screen; the
                    // inner else also catches Pause and Resume, although those are handled above.
                    val nextRoute = when (reason) {
                        ReauthReason.Email -> "account/email"
                        ReauthReason.Delete -> "account/delete"
                        else -> "account/password"
                    }
                    // popUpTo uses the reauth route pattern with inclusive, so the reauth screen
                    // is replaced. Back from the next screen then skips reauth, and a fresh reauth
                    // is needed to return.
                    navController.navigate(nextRoute) {
                        popUpTo("account/reauth?reason={reason}") {
                            inclusive = true
                        }
                    }
                }
            }
        },
    )
}
