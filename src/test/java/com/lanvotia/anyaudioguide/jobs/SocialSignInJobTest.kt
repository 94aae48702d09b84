package com.lanvotia.anyaudioguide.jobs

import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppTest
import com.lanvotia.anyaudioguide.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Social sign-in: no provider's service is here (Credential Manager, Facebook, MSAL), so each
 * attempt ends as the app handles a cancelled or unavailable sign-in: back on the sign-in screen.
 */
class SocialSignInJobTest : AppTest() {
    @Test
    fun providerSignInEndsUnavailable() {
        val app = AppDriver()
        for (provider in listOf(R.string.login_google_cd, R.string.login_facebook_cd, R.string.login_microsoft_cd)) {
            app.click(app.s(provider))
            app.settle(1500)
            println("After ${app.s(provider)}: ${app.texts()}")
            app.activity.let { if (it.isFinishing) error("activity finished") }
        }
        assertTrue(app.has(app.s(R.string.auth_log_in)))
    }
}
