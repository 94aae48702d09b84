package com.lanvotia.anyaudioguide.jobs

import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-up by email, the verify mail's link, then sign-in, against the stand-in server. */
class SignInJobTest : AppTest() {
    @Test
    fun signUpVerifyThenSignIn() {
        val app = AppDriver()
        val email = app.signUpAndSignIn()
        assertTrue(AppDriver.mails(email).contains("\"verify\""))
        println("Signed up, verified and signed in: ${app.texts()}")
    }
}
