package com.lanvotia.anyaudioguide.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.account.HelpScreen
import com.lanvotia.anyaudioguide.ui.account.ReauthScreen
import com.lanvotia.anyaudioguide.ui.profile.SafetyListScreen
import com.lanvotia.anyaudioguide.ui.settings.DebugToolsScreen
import com.lanvotia.anyaudioguide.ui.settings.NotificationsScreen
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import com.lanvotia.anyaudioguide.viewmodel.ReauthReason

// Composable destination builders and navigation actions for the
// notifications, debug tools, help, safety list and reauthentication
// screens, along with their argument helpers.
@Composable
fun notificationsScreenContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    NotificationsScreen(
        onBack = {
            if (!navController.popBackStack()) {
                // popBackStack returns false when there is nothing to pop. Going to "settings"
                // then keeps Back from leaving an empty host. launchSingleTop avoids stacking a
                // second settings copy.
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
    type = NavType.StringType
    // A default makes the argument optional, so the route resolves when the caller omits it.
    defaultValue = ""
}

// Optional string argument that defaults to empty.
fun NavArgumentBuilder.helpBodyArgument() {
    type = NavType.StringType
    defaultValue = ""
}

@Composable
fun helpScreenContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing bundle or key gives an empty string, matching the declared default.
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
    SafetyListScreen(
        onBack = { navController.popBackStack() },
    )
}

// Reauthentication reason argument, defaulting to a password change.
fun NavArgumentBuilder.reauthReasonArgument() {
    type = NavType.StringType
    // Keep this in step with the else branch in reauthScreenContent, which also maps to Password.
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
    // Only these four strings select other reasons. A missing or unknown value falls back to
    // Password, the same as the argument's "password" default.
    val reason = when (entry.arguments?.getString("reason")) {
        "resume" -> ReauthReason.Resume
        "pause" -> ReauthReason.Pause
        "email" -> ReauthReason.Email
        "delete" -> ReauthReason.Delete
        else -> ReauthReason.Password
    }
    ReauthScreen(
        reason = reason,
        onBack = {
            accountViewModel.clearReauthToken()
            navController.popBackStack()
        },
        onContinue = {
            when (reason) {
                ReauthReason.Pause -> {
                    accountViewModel.pauseAccount {
                        val msg = context.getString(R.string.nav_account_paused_snackbar)
                        guideViewModel.showMessage(msg)
                        // This runs in the callback handed to pauseAccount. It pops everything
                        // above "profile" and keeps "profile" itself.
                        navController.popBackStack("profile", inclusive = false)
                    }
                }
                ReauthReason.Resume -> {
                    accountViewModel.resumeAccount {
                        val msg = context.getString(R.string.nav_account_resumed_snackbar)
                        guideViewModel.showMessage(msg)
                        navController.popBackStack("profile", inclusive = false)
                    }
                }
                else -> {
                    val nextRoute = when (reason) {
                        ReauthReason.Email -> "account/email"
                        ReauthReason.Delete -> "account/delete"
                        else -> "account/password"
                    }
                    navController.navigate(nextRoute) {
                        // The pattern must match the reauth route exactly as registered, query
                        // template included. Otherwise nothing is popped and Back from the next
                        // screen returns to reauth.
                        popUpTo("account/reauth?reason={reason}") {
                            inclusive = true
                        }
                    }
                }
            }
        },
    )
}
