/*
 * Drives the Profile tab's account jobs end to end through AppDriver, inheriting its setup from
 * AppTest. Each test signs up a fresh account with the password "Secret-pass-42" and then moves
 * through screens by clicking their visible strings. Every sensitive step (password, email, pause,
 * delete) goes through a reauth prompt first. Each test ends by checking a screen that proves the
 * outcome: the tours tab after a new sign-in, the login hint after deletion, or a refused sign-in.
 */
package com.lanvotia.anyaudioguide.jobs

import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppTest
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.ui.trip.DashboardEntryPoint
import dagger.hilt.EntryPoints
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The account jobs behind the Profile tab: reauth, password, email, pause/resume, delete. */
class AccountJobTest : AppTest() {

    @Test
    fun signingInAgainAfterTheSessionExpiredLoadsTheAccount() {
        val app = AppDriver()
        val email = app.signUpAndSignIn()
        // Takes the AuthRepository from the Hilt graph through DashboardEntryPoint, so the test
        // uses the app's own session.
        val auth = EntryPoints.get(app.activity.applicationContext, DashboardEntryPoint::class.java).authRepository()
        // The server refuses the refresh token: the session ends, and the account is signed in again.
        runBlocking { auth.replaceSessionTokens("stale", "revoked") }
        // With revoked tokens stored, the refresh must fail with ApiException, which ends the
        // session.
        assertThrows(ApiException::class.java) { runBlocking { auth.refreshAccessToken() } }
        // Lets the UI react to the ended session before signing in again.
        app.settle(300)
        runBlocking { auth.login(email, "Secret-pass-42") }
        app.settle(300)
        // A freshly loaded account reports no pending signup review.
        assertEquals("none", runBlocking { auth.signupReview.first() })
    }

    @Test
    fun reauthThenChangePassword() {
        val app = AppDriver()
        val email = app.signUpAndSignIn()
        app.click(app.s(R.string.nav_profile))
        app.click(app.s(R.string.profile_details_row_title))
        app.click(app.s(R.string.profile_change_password_cd))
        app.reauth("Secret-pass-42")
        app.waitFor(app.s(R.string.account_change_password_subtitle))
        // The first field is the new password and the second its confirmation; both must match.
        app.typeAt(0, "Changed-pass-8")
        app.typeAt(1, "Changed-pass-8")
        app.tap(app.s(R.string.account_save_password))
        // Returning to the profile details screen shows that the save went through.
        app.waitFor(app.s(R.string.profile_guide_name_title))
        app.signOut()
        // Signing in with the new password proves it replaced the old one.
        app.signIn(email, "Changed-pass-8")
        app.waitFor(app.s(R.string.nav_tours))
    }

    @Test
    fun changeEmailConfirmedByMailedLink() {
        val app = AppDriver()
        val email = app.signUpAndSignIn()
        // The new address is derived from the original one so that it differs from it.
        val newEmail = "new-$email"
        app.click(app.s(R.string.nav_profile))
        app.click(app.s(R.string.profile_details_row_title))
        app.click(app.s(R.string.profile_change_email_cd))
        app.reauth("Secret-pass-42")
        app.waitFor(app.s(R.string.account_send_confirm_email))
        app.typeAt(0, newEmail)
        app.typeAt(1, newEmail)
        app.tap(app.s(R.string.account_send_confirm_email))
        // The change stays pending until the mailed link is opened.
        app.waitFor(app.s(R.string.account_change_email_pending))
        // Opens the confirmation link built for the new address, as if it had come from the mail.
        app.deepLink(AppDriver.mailLink(newEmail, "confirm-email"))
        app.waitFor(app.s(R.string.msg_email_updated))
        app.signOut()
        // The new address now signs in with the unchanged password.
        app.signIn(newEmail, "Secret-pass-42")
        app.waitFor(app.s(R.string.nav_tours))
    }

    @Test
    fun pauseThenResume() {
        val app = AppDriver()
        app.signUpAndSignIn()
        app.click(app.s(R.string.nav_profile))
        app.click(app.s(R.string.profile_pause_row_title))
        app.tap(app.s(R.string.account_pause_instead))
        app.reauth("Secret-pass-42")
        app.waitFor(app.s(R.string.profile_paused_chip))
        app.click(app.s(R.string.profile_resume_row_title))
        app.tap(app.s(R.string.auth_account_paused_resume))
        app.reauth("Secret-pass-42")
        app.waitFor(app.s(R.string.profile_pause_row_title))
        // After resuming, the paused chip must be gone from the screen.
        check(app.s(R.string.profile_paused_chip) !in app.texts())
    }

    @Test
    fun deleteAccountSignsOut() {
        val app = AppDriver()
        val email = app.signUpAndSignIn()
        app.click(app.s(R.string.nav_profile))
        app.click(app.s(R.string.profile_details_row_title))
        app.click(app.s(R.string.profile_delete_account_link))
        app.reauth("Secret-pass-42")
        // Typing the exact word "DELETE" enables the final confirmation.
        app.typeAt(0, "DELETE")
        app.tap(app.s(R.string.account_delete_confirm))
        // The login hint shows that deletion signed the user out.
        app.waitFor(app.s(R.string.login_password_hint))
        app.signIn(email, "Secret-pass-42")
        // The deleted account's credentials must be refused.
        app.waitForBadCredentials()
    }

    @Test
    fun reauthRefusesWrongPasswordAndDeleteNeedsTheExactWord() {
        val app = AppDriver()
        app.signUpAndSignIn()
        app.click(app.s(R.string.nav_profile))
        app.click(app.s(R.string.profile_details_row_title))
        app.click(app.s(R.string.profile_delete_account_link))
        app.reauth("Wrong-pass-99")
        // A wrong password keeps the reauth prompt open with an error.
        app.waitFor("Incorrect password")
        app.typeAt(0, "Secret-pass-42")
        app.tap(app.s(R.string.account_continue))
        app.waitFor(app.s(R.string.account_delete_type_confirm))
        // Lower-case "delete" is not the exact word, so the helper text must appear.
        app.typeAt(0, "delete")
        app.tap(app.s(R.string.account_delete_confirm))
        app.waitFor(app.s(R.string.account_delete_helper))
        // Waits long enough for any sign-out to show up before checking that the confirm screen is
        // still there.
        app.settle(1000)
        app.waitFor(app.s(R.string.account_delete_type_confirm)) // still here, not signed out
    }
}
