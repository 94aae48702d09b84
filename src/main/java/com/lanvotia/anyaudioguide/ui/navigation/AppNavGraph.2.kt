package com.lanvotia.anyaudioguide.ui.navigation

import android.app.Activity
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.i18n.LanguagePackProgress
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.AuthGateState
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

/**
 * Reads the current value of the State. When called during composition, that caller recomposes
 * whenever the value changes.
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

fun applySystemBarColors(view: View) {
    // A safe cast, so a context that is not an Activity leaves the bars unchanged instead of
    // throwing.
    val window = (view.context as? Activity)?.window ?: return
    window.statusBarColor = BrandColors.systemBar.toArgb()
    window.navigationBarColor = BrandColors.systemBar.toArgb()
    val controller = WindowCompat.getInsetsController(window, view)
    // False asks for light icons on both bars, to go with the single systemBar colour set on both
    // above.
    controller.isAppearanceLightStatusBars = false
    controller.isAppearanceLightNavigationBars = false
}

fun signOutFrom(authViewModel: AuthViewModel) = authViewModel.signOut()

fun postAuthMessageOf(postAuthMessage: State<String?>): String? = postAuthMessage.value

fun pendingNotificationActionOf(pendingNotificationAction: State<GuideNotificationActions.Request?>): GuideNotificationActions.Request? =
    pendingNotificationAction.value

@Composable
fun AppSnackbarHost(rootSnackbarHostState: SnackbarHostState) {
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
    // When hidden, nothing is emitted, including the inset spacer, so the texture does not extend
    // under the system navigation bar.
    if (showBottomBar) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawing order matters: the texture goes first, the 30% black overlay dims it, and
            // the Column is drawn on top. matchParentSize makes both layers cover the Column's
            // full height, including the inset spacer.
            Image(
                painter = painterResource(R.drawable.btn_create_tour_texture),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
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
                // The fixed 48dp height with top padding of 8dp keeps the bar compact. The
                // transparent container and zero tonal elevation let the dimmed texture show
                // through untinted.
                NavigationBar(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    containerColor = Color.Transparent,
                    tonalElevation = 0.dp,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                ) {
                    AppBottomBarItems(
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
