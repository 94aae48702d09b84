package com.lanvotia.anyaudioguide.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: these tests read rules and resources, not the app's start.
@Config(application = Application::class)
class AuthGateTest {
    @Test
    fun gateWaitsForHydrationThenRoutesByReviewAndSignIn() {
        assertEquals(AuthGateState.Loading, combineAuthGate(false, true, "a@b.c", ""))
        assertEquals(AuthGateState.ReviewPending, combineAuthGate(true, true, "a@b.c", "PENDING"))
        assertEquals(AuthGateState.SignedIn(email = "a@b.c"), combineAuthGate(true, true, "a@b.c", "approved"))
        assertEquals(AuthGateState.SignedOut, combineAuthGate(true, false, "", "pending"))
    }
}
