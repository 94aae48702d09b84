package com.lanvotia.anyaudioguide.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvotia.anyaudioguide.ui.profile.AllowanceScreen
import com.lanvotia.anyaudioguide.ui.profile.ProfileHubScreen
import com.lanvotia.anyaudioguide.ui.subscription.SubscriptionScreen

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
                // Inclusive also removes the start destination, so pressing back from the auth
                // flow cannot return to any signed-in screen, including the profile hub or
                // whatever sat beneath it.
                popUpTo(0) { inclusive = true }
                // Prevents a second auth entry if auth is already at the top, such as when
                // sign-out fires twice in quick succession, so one back press leaves the flow.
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
