package com.lanvotia.anyaudioguide.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lanvotia.anyaudioguide.ui.profile.ProfileDetailsScreen
import com.lanvotia.anyaudioguide.ui.profile.ProfilePhotoScreen
import com.lanvotia.anyaudioguide.ui.settings.SettingsScreen
import com.lanvotia.anyaudioguide.ui.settings.VoiceScreen

private fun NavHostController.navigateBack() { popBackStack() }
private fun NavHostController.navigateToSubscription() { navigate("subscription") }

@Composable
internal fun profileDetailsContent(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // remember keyed on navController keeps each lambda the same instance across recompositions
    // and rebuilds it only when the controller changes.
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
 * The three reauth routes differ only in the reason string passed to Routes.accountReauth.
 */
private fun NavHostController.navigateToEmailReauth() { navigate(Routes.accountReauth("email")) }
private fun NavHostController.navigateToPasswordReauth() { navigate(Routes.accountReauth("password")) }
private fun NavHostController.navigateToDeleteReauth() { navigate(Routes.accountReauth("delete")) }

private fun NavHostController.profileDetailsBack() { popBackStack() }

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
    // A null arguments bundle compares as false through "== true", so a missing bundle and a
    // missing key both give no avatar.
    val hasAvatar = args?.getBoolean("hasAvatar") == true
    // Back and dismiss are each remembered once per controller, like the callbacks in
    // profileDetailsContent.
    val onBack = remember(navController) { { navController.profilePhotoBack() } }
    val onDismiss = remember(navController) { { navController.profilePhotoDismiss() } }
    ProfilePhotoScreen(
        hasAvatar = hasAvatar,
        onBack = onBack,
        onDismiss = onDismiss,
    )
}

private fun NavHostController.profilePhotoBack() { popBackStack() }

/**
 * Dismiss and back both pop one entry; they are kept as separate callbacks for ProfilePhotoScreen.
 */
private fun NavHostController.profilePhotoDismiss() { popBackStack() }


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
    if (!popBackStack()) {
        // launchSingleTop stops a second trip_setup entry from stacking when it is already on top.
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
    if (!popBackStack()) {
        // launchSingleTop stops a second settings entry from stacking when it is already on top.
        navigate("settings") { launchSingleTop = true }
    }
}

/**
 * Argument builder for the profile-photo route: hasAvatar is a Boolean that defaults to false.
 */
private fun NavArgumentBuilder.hasAvatarArgument() {
    type = NavType.BoolType
    // This default matches the false fallback in profilePhotoContent, so an absent argument reads
    // the same either way.
    defaultValue = false
}
