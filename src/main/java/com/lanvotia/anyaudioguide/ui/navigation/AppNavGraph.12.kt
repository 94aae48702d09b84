package com.lanvotia.anyaudioguide.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import com.lanvotia.anyaudioguide.ui.account.ChangeEmailScreen
import com.lanvotia.anyaudioguide.ui.account.ChangePasswordScreen
import com.lanvotia.anyaudioguide.ui.account.DeleteAccountScreen
import com.lanvotia.anyaudioguide.ui.account.VerifyEmailScreen
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import com.lanvotia.anyaudioguide.viewmodel.AuthGateState
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel

@Composable
private fun changePasswordEntry(
    accountViewModel: AccountViewModel,
    navController: androidx.navigation.NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Back clears the reauth token before popping; success pops to profile/details, which stays on
    // the stack, and does not clear the token here.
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
                // Inclusive popUpTo removes the delete screen, so Back from reauth cannot return
                // to a delete screen that needs reauthentication.
                popUpTo("account/delete") { inclusive = true }
            }
        },
        onNavigateToResume = {
            navController.navigate(Routes.accountReauth("resume")) {
                popUpTo("account/delete") { inclusive = true }
            }
        },
        onDeletionWindowExpired = {
            navController.navigate("auth") {
                // popUpTo(0) inclusive clears the whole back stack, so Back cannot reach any
                // account screen; launchSingleTop avoids stacking a second auth entry.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        },
    )
}

/**
 * A string type with an empty default lets the route match when `h` is absent.
 */
private fun handleArgument(builder: NavArgumentBuilder) {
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
    // Both missing arguments and a missing `h` give an empty handle.
    val handle = entry.arguments?.getString("h").orEmpty()
    VerifyEmailScreen(
        handle = handle,
        onComplete = {
            if (gate.value is AuthGateState.SignedIn) {
                navController.popBackStack()
            } else {
                navController.navigate("auth") {
                    popUpTo(0) { inclusive = true }
                }
            }
        },
        onBack = {
            navController.navigate("auth") {
                // Back always goes to the auth root with the stack cleared, whatever the gate
                // state.
                popUpTo(0) { inclusive = true }
            }
        },
        viewModel = authViewModel,
    )
}
