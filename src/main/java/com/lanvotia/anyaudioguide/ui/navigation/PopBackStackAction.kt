package com.lanvotia.anyaudioguide.ui.navigation

import androidx.navigation.NavHostController

/** Pops the current destination from within a coroutine. */
internal suspend fun NavHostController.popBackStackAction() {
    // The Boolean result is dropped, so popping with nothing left on the back stack has no visible
    // effect.
    popBackStack()
}
