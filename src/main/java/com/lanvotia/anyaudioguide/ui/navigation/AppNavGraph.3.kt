package com.lanvotia.anyaudioguide.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

/**
 * Emits the bottom-bar tabs in order: Tours, Guide, Map, Profile. Guide and Map appear only while
 * there is an active tour, so the bar has either two or four items.
 */
@Composable
private fun RowScope.NavBarItems(
    currentRoute: String?,
    profileTabSelected: Boolean,
    guideViewModel: GuideViewModel,
    navController: NavHostController,
    activeTrip: State<TripEntity?>,
) {
    // Returns to the trip setup screen, reusing its existing back-stack entry where possible
    // rather than stacking a second copy.
    fun onToursClick() {
        // Runs on every Tours tap, even when trip_setup is already showing, so the guide chat
        // resume state is cleared each time.
        guideViewModel.clearGuideChatResume()
        // popBackStack keeps trip_setup itself and returns false when it is not in the back stack;
        // only then is a new entry pushed.
        if (currentRoute != "trip_setup" && !navController.popBackStack("trip_setup", inclusive = false)) {
            navController.navigate("trip_setup") { launchSingleTop = true }
        }
    }
    // Only an exact route match selects Tours.
    val toursSelected = currentRoute == "trip_setup"
    // tour_settings has no tab of its own, so it keeps the Guide tab highlighted.
    val guideSelected =
        currentRoute == "active_trip" || currentRoute == "tour_settings"
    // Prefix match because the map route carries the trip id, as built by Routes.tourMap.
    val mapSelected = currentRoute?.startsWith("tour_map") == true
    // The Profile highlight comes from the caller's flag, not from currentRoute.
    val profileSelected = profileTabSelected
    val trip = activeTrip.value
    // A trip whose id is 0 or negative counts as no active tour, which hides the Guide and Map
    // tabs.
    val hasActiveTour = trip != null && trip.id > 0L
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
    // These two tabs are only composed while hasActiveTour holds.
    if (hasActiveTour) {
        NavigationBarItem(
            selected = guideSelected,
            onClick = {
                if (currentRoute != "active_trip") {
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
        // The map destination is built from the trip id read at click time, not from the value
        // captured when the bar was composed.
        NavigationBarItem(
            selected = mapSelected,
            onClick = {
                val tId = activeTrip.value?.id
                if (tId != null) {
                    val dest = Routes.tourMap(tId)
                    // Tapping Map while already on that trip's map does nothing.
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
    NavigationBarItem(
        selected = profileSelected,
        onClick = {
            if (currentRoute != "profile") {
                // Popping up to trip_setup (kept) removes the screens above it, so the back stack
                // does not keep growing as the user switches tabs.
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
 * Hosts the navigation graph inside the scaffold padding. The nav-bar insets are consumed only
 * while the bottom bar is shown.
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
    gate: State<Boolean>,
    padding: PaddingValues,
) {
    // The navigation-bar insets are consumed only while the bottom bar is shown;
    // otherwise the nested content still receives them.
    val navBarInset =
        if (showBottomBar) WindowInsets.navigationBars else WindowInsets(0, 0, 0, 0)
    Box(
        modifier = Modifier
            .padding(padding)
            .consumeWindowInsets(navBarInset),
    ) {
        // The graph itself is built by buildNavGraph, which receives this NavGraphBuilder as its
        // last argument.
        NavHost(
            navController = navController,
            startDestination = startDestination,
            builder = {
                buildNavGraph(
                    authViewModel,
                    navController,
                    guideViewModel,
                    context,
                    accountPaused,
                    accountBusy,
                    accountViewModel,
                    gate,
                    this,
                )
            },
        )
    }
}
