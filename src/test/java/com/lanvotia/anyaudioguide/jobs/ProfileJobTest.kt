/*
 * Drives the app through sign-out, sign-in, password reset, the Profile hub, photo picking and the
 * plan screens, with each UI test starting from a fresh account made by signUpAndSignIn. The
 * top-level AppDriver extensions are internal, so other tests in this module can reuse them as
 * shared steps. Controls are found by their string resources, so the steps follow whatever text
 * those resources hold. One test skips the UI and calls ImageStorage.persistFromUri directly, then
 * checks the stored pixels.
 */
package com.lanvotia.anyaudioguide.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.AppTest
import com.lanvotia.anyaudioguide.media.ImageStorage
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The tap and the dialog click use the same text: the first hits the Profile row and the second
 * confirms in the dialog. Waiting for the password hint ensures the login screen is up before the
 * caller types.
 */
internal fun AppDriver.signOut() {
    click(s(R.string.nav_profile))
    tap(s(R.string.profile_sign_out))
    clickInDialog(s(R.string.profile_sign_out))
    waitFor(s(R.string.login_password_hint))
}

/**
 * Expects the email in the first typeable field and the password in the second, and waits for
 * nothing, so callers must wait for the outcome themselves.
 */
internal fun AppDriver.signIn(email: String, password: String) {
    typeAt(0, email)
    typeAt(1, password)
    tap(s(R.string.auth_log_in))
}

/** Waits for the app's own wrong-password message (one of auth_bad_credentials). */
internal fun AppDriver.waitForBadCredentials() {
    val bad = activity.resources.getStringArray(R.array.auth_bad_credentials).toList()
    // Polls up to 100 times with settle(200) between polls, returning at the first match; any
    // entry of the array counts, so the check holds whichever wording is shown.
    repeat(100) { if (texts().any { it in bad }) return; settle(200) }
    throw AssertionError("no wrong-password message; screen: ${texts()}")
}

/** Runs the reauth screen with [password]. */
internal fun AppDriver.reauth(password: String) {
    // Waiting for the title first keeps the typed password from landing on the previous screen.
    waitFor(s(R.string.account_reauth_title))
    typeAt(0, password)
    tap(s(R.string.account_continue))
}

/** Sign-in errors, the Profile tab and the plan screens, against the stand-in server. */
class ProfileJobTest : AppTest() {

    /**
     * Goes through the dispatcher so the app's registered back callbacks run, then settles so the
     * next lookup sees the popped screen.
     */
    private fun AppDriver.back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle(500)
    }

    @Test
    fun wrongPasswordThenForgotAndReset() {
        val app = AppDriver()
        val email = app.signUpAndSignIn()
        app.signOut()
        app.signIn(email, "Wrong-pass-99")
        app.waitForBadCredentials()
        app.click(app.s(R.string.login_forgot_password))
        app.waitFor(email) // the forgot panel takes the typed email
        app.tap(app.s(R.string.auth_forgot_send))
        app.waitFor(app.s(R.string.auth_forgot_sent_title))
        app.deepLink(AppDriver.mailLink(email, "reset"))
        app.waitFor(app.s(R.string.account_reset_password_subtitle))
        app.typeAt(0, "Brand-new-pass-7")
        app.typeAt(1, "Brand-new-pass-7")
        app.tap(app.s(R.string.account_save_password))
        // Returns to login, whose fields 0 and 1 signIn types into.
        app.click(app.s(R.string.auth_forgot_back))
        app.signIn(email, "Brand-new-pass-7")
        app.waitFor(app.s(R.string.nav_tours))
    }

    @Test
    fun hubDetailsSafetyAndHelp() {
        val app = AppDriver()
        app.signUpAndSignIn()
        app.click(app.s(R.string.nav_profile))
        // Waits for the display name signUpAndSignIn registers; type later finds the name field by
        // this current text.
        app.waitFor("Ada Walker")
        app.click(app.s(R.string.profile_details_row_title))
        app.waitFor(app.s(R.string.profile_guide_name_title))
        app.type("Ada Walker", "Ada Lovelace")
        app.tap(app.s(R.string.profile_save_changes))
        app.waitFor(app.s(R.string.msg_profile_saved))
        app.back()
        // Seeing the new name on the hub after going back shows that the save took effect.
        app.waitFor("Ada Lovelace")
        app.click(app.s(R.string.profile_safety_row_title))
        app.waitFor(app.s(R.string.profile_safety_blocked_empty))
        app.back()
        app.click(app.s(R.string.profile_help_row_title))
        app.waitFor(app.s(R.string.account_help_send))
        app.typeAt(0, "Audio question")
        app.typeAt(1, "How do I change the voice?")
        app.tap(app.s(R.string.account_help_send))
        app.waitFor(app.s(R.string.msg_support_message_sent))
    }

    @Test
    fun photoUploadFromGallery() {
        val app = AppDriver()
        app.signUpAndSignIn()
        app.click(app.s(R.string.nav_profile))
        app.click(app.s(R.string.profile_details_row_title))
        app.click(app.s(R.string.profile_change_photo))
        app.click(app.s(R.string.profile_photo_gallery))
        val picked = File(app.activity.cacheDir, "picked.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val shadow = shadowOf(app.activity)
        // Answers the gallery intent the app just started with RESULT_OK and the file's URI, as a
        // picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        app.settle(500)
        app.tap(app.s(R.string.profile_photo_use))
        app.waitFor(app.s(R.string.profile_guide_name_title))
        app.click(app.s(R.string.profile_change_photo))
        // The Remove option is taken as the sign that a photo is now set.
        app.waitFor(app.s(R.string.profile_photo_remove))
    }

    /** A photo tagged TRANSPOSE (EXIF 5) is stored upright: mirrored on its main diagonal, red left half on top. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedPhotoIsStoredUpright() {
        val context = RuntimeEnvironment.getApplication()
        val picked = File(context.cacheDir, "transposed.jpg").apply {
            // A 40×20 image with a red left 20×20 square and blue on the right. TRANSPOSE swaps
            // the axes, so the stored image is 20×40 with red in rows 0 to 19.
            val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply { drawColor(Color.BLUE); drawRect(0f, 0f, 20f, 20f, Paint().apply { color = Color.RED }) }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            // Only the tag is written; the pixels stay unrotated, so any turning must come from
            // persistFromUri.
            ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_TRANSPOSE.toString()); saveAttributes() }
        }
        val stored = BitmapFactory.decodeFile(ImageStorage.persistFromUri(context, Uri.fromFile(picked)).path)
        assertEquals(20 to 40, stored.width to stored.height)
        // The point (10,5) lies in the red top half and (10,35) in the blue bottom half; loose
        // thresholds allow for JPEG loss.
        assertTrue(Color.red(stored.getPixel(10, 5)) > 200 && Color.blue(stored.getPixel(10, 5)) < 60)
        assertTrue(Color.blue(stored.getPixel(10, 35)) > 200 && Color.red(stored.getPixel(10, 35)) < 60)
    }

    @Test
    fun subscriptionAndAllowanceShowFreePlan() {
        val app = AppDriver()
        app.signUpAndSignIn()
        app.click(app.s(R.string.nav_profile))
        app.waitFor(app.s(R.string.profile_plan_free_subtitle))
        app.click(app.s(R.string.profile_plan_manage))
        // The plan header joins the two strings with ": ".
        app.waitFor(app.s(R.string.subscription_your_plan) + ": " + app.s(R.string.subscription_plan_free_title))
        // Play Billing has no service here: the purchase ends in the app's error, the plan stays Free.
        app.tap(app.s(R.string.subscription_cta_upgrade))
        app.waitFor("unavailable")
        app.back()
        app.click(app.s(R.string.allowance_row_title))
        app.waitFor(app.s(R.string.allowance_current_plan))
    }
}
