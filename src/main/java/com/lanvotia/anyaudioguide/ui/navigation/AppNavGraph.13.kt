package com.lanvotia.anyaudioguide.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.PendingStopConfirm
import com.lanvotia.anyaudioguide.ui.account.ConfirmEmailScreen
import com.lanvotia.anyaudioguide.ui.account.ResetPasswordScreen
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

/** Clears the whole back stack, including the start destination. */
private fun NavOptionsBuilder.popUpToStartInclusive() = popUpTo(0) { inclusive = true }

/**
 * The "h" argument is optional. When the route omits it, the handle defaults to "" instead of
 * failing navigation.
 */
private val HANDLE_ARG = navArgument("h") { type = NavType.StringType; defaultValue = "" }

@Composable
private fun AnimatedContentScope.resetPasswordDestination(
    nav: NavHostController,
    authViewModel: AuthViewModel,
    entry: NavBackStackEntry,
) {
    // The arguments can be null. In that case, or when "h" is absent, code is "".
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
 * Confirm-email uses the same "h" key and the same empty default as reset-password.
 */
private val CONFIRM_HANDLE_ARG = navArgument("h") { type = NavType.StringType; defaultValue = "" }

/** Email confirmation destination; reads the handle from the `h` argument. */
@Composable
private fun AnimatedContentScope.confirmEmailDestination(nav: NavHostController, entry: NavBackStackEntry) {
    val code = entry.arguments?.getString("h").orEmpty()
    // onOpenProfile pops back to the existing "profile" entry and keeps it. If "profile" is not on
    // the back stack, nothing is popped.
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
    // Keep is placed before apply in the row, so it renders first.
    AaDialogSecondary(stringResource(R.string.stop_safety_keep), { vm.cancelPendingStopChange() })
    AaDialogPrimary(
        stringResource(R.string.stop_safety_apply),
        { vm.confirmPendingStopChange() },
        destructive = p.removedNames.isNotEmpty(),
    )
}
