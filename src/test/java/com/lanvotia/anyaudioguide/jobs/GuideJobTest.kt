/*
 * Exercises the Guide tab end to end through AppDriver, inheriting its setup from AppTest. Some
 * tests start from a new tour, while invite tests first build a host account and tour through
 * direct API calls. Screens are checked by polling their visible strings, and waitGone adds the
 * reverse check with a 20-second deadline. Two tests reach into the generated Hilt component by
 * reflection to get the app's own HostTourAudioSync and call it directly. They use a fixed message
 * id or a message posted through the API.
 */
package com.lanvotia.anyaudioguide.jobs

import android.Manifest
import android.content.Intent
import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppTest
import com.lanvotia.anyaudioguide.MainActivity
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.data.realtime.HostTourAudioSync
import dagger.hilt.internal.GeneratedComponentManagerHolder
import java.io.File
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The Guide tab: answer audio, stops, hands-free, joining by link, the notification's intent, in-sync broadcast and its audio. */
class GuideJobTest : AppTest() {

    /** Waits until [text] is no longer shown (whole). */
    private fun AppDriver.waitGone(text: String) {
        // Polls every 100 ms and fails with the lingering text once 20 seconds have passed.
        val end = System.currentTimeMillis() + 20_000
        // Only an exact match counts, so longer texts that contain this one do not keep the loop
        // waiting.
        while (texts().any { it == text }) { check(System.currentTimeMillis() < end) { "\"$text\" still shown" }; settle(100) }
    }

    @Test
    fun playAndPauseAnswer() {
        val app = newTour()
        app.type(app.s(R.string.guide_placeholder_guide), "Who built it?")
        app.click(app.s(R.string.guide_cd_send))
        // The forward-10 control appears once the answer's audio is attached.
        app.waitFor(app.s(R.string.chat_cd_forward_10))
        // The answer plays by itself (ExoPlayer on the stand-in's 2-second WAV clip) and ends; Play replays it.
        app.settle(3000)
        app.waitFor(app.s(R.string.chat_cd_play))
        app.click(app.s(R.string.chat_cd_play))
        app.waitFor(app.s(R.string.chat_cd_pause))
        app.click(app.s(R.string.chat_cd_pause))
        app.waitFor(app.s(R.string.chat_cd_play))
    }

    @Test
    fun arrivedMovesToNextStop() {
        val app = newTour()
        // The chip shows the current stop and the next one.
        app.waitFor("Colosseum → Forum")
        app.click(app.s(R.string.guide_stop_arrived))
        app.waitFor(app.activity.getString(R.string.msg_now_at_stop, "Forum"))
        app.waitFor("Forum → Pantheon")
    }

    @Test
    fun lastStopEndsTheRoute() {
        val app = newTour()
        app.click(app.s(R.string.guide_stop_arrived))
        app.waitFor(app.activity.getString(R.string.msg_now_at_stop, "Forum"))
        app.click(app.s(R.string.guide_stop_arrived))
        app.waitFor(app.activity.getString(R.string.msg_now_at_stop, "Pantheon"))
        // At the last stop the chip reads "Done"; past it there is no next stop.
        app.waitFor("Pantheon → " + app.s(R.string.guide_stop_dash))
        app.click(app.s(R.string.guide_stop_done))
        app.waitFor(app.s(R.string.msg_no_more_stops))
    }

    @Test
    fun handsFreeOnAndOff() {
        val app = newTour()
        // Grants microphone and notification permissions, without which hands-free cannot start
        // listening.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // On, the pill reads "Hands-free on", or "Waiting for you to speak…" while it listens.
        val on = listOf(app.s(R.string.guide_hands_free_on), app.s(R.string.guide_hands_free_waiting))
        app.click(app.s(R.string.guide_hands_free))
        // Polls until either "on" label shows, with a 20-second limit.
        val end = System.currentTimeMillis() + 20_000
        while (app.texts().none { it in on }) { check(System.currentTimeMillis() < end) { "hands-free not on: ${app.texts()}" }; app.settle(100) }
        // Clicks whichever label is showing to turn hands-free off.
        app.click(app.texts().first { it in on })
        // Both "on" labels must disappear before the plain toggle label is expected.
        on.forEach { app.waitGone(it) }
        app.waitFor(app.s(R.string.guide_hands_free))
    }

    @Test
    fun joinByInviteLink() {
        // The nanoTime suffix gives each run a new host address.
        val host = ToursJobTest.Account("host${System.nanoTime()}@example.com")
        val code = host.invite(host.tour("Host's Rome walk"))
        // The joining device is put online before it signs up.
        val app = AppDriver().apply { online() }
        app.signUpAndSignIn()
        app.deepLink("anyaudioguide://join/$code")
        app.waitFor(app.s(R.string.msg_joined_tour))
        app.waitFor(app.s(R.string.guide_placeholder_guest))
        app.waitFor("Host's Rome walk")
    }

    @Test
    fun joinByRevokedInviteLinkIsRefused() {
        val host = ToursJobTest.Account("host${System.nanoTime()}@example.com")
        val tripId = host.tour("Host's Rome walk")
        val code = host.invite(tripId)
        // Revokes the tour's invites, so the code fetched above is no longer valid.
        ToursJobTest.Account.call("DELETE", "v1/trips/$tripId/invites", null, host.token)
        val app = AppDriver().apply { online() }
        app.signUpAndSignIn()
        app.deepLink("anyaudioguide://join/$code")
        app.waitFor(app.s(R.string.join_invalid_old_body))
        // The refused guest must not see the host's tour.
        check(!app.has("Host's Rome walk")) { app.texts().toString() }
    }

    @Test
    fun notificationOpensGuide() {
        val app = newTour()
        app.click(app.s(R.string.nav_tours))
        // Waits until the guide's input is gone so that reopening the guide can be observed.
        app.waitGone(app.s(R.string.guide_placeholder_guide))
        // Sent from outside the app: it opens the guide, but without the notification's nonce it starts no recording.
        app.controller.newIntent(
            Intent(app.activity, MainActivity::class.java)
                .putExtra(GuideNotifier.EXTRA_OPEN_GUIDE, true).putExtra(GuideNotifier.EXTRA_START_RECORD, true),
        )
        app.waitFor(app.s(R.string.guide_placeholder_guide))
        // The app's log must record the intent with startRecord=false.
        assertTrue(ShadowLog.getLogsForTag("AnyAudioGuide").any { "guide_notification_intent" in it.msg && "startRecord=false" in it.msg })
    }

    /** The graph's own in-sync audio publisher. */
    private fun AppDriver.hostTourAudio(): HostTourAudioSync {
        // Reads the provider field from the generated component by name, so renaming that field in
        // the graph breaks this helper.
        val component = (activity.application as GeneratedComponentManagerHolder).componentManager().generatedComponent()
        @Suppress("UNCHECKED_CAST")
        return (component.javaClass.getDeclaredField("hostTourAudioSyncProvider").apply { isAccessible = true }
            .get(component) as Provider<HostTourAudioSync>).get()
    }

    /** A guest plays the leader's new recording of a message, not the clips kept from the old one. */
    @Test
    fun guestGetsTheRerecordedAudioOfAMessage() {
        val app = AppDriver().apply { online() }
        app.signUpAndSignIn()
        val sync = app.hostTourAudio()
        val first = File(app.activity.cacheDir, "first.mp3").apply { writeText("first recording") }
        val second = File(app.activity.cacheDir, "second.mp3").apply { writeText("second recording") }
        runBlocking {
            // The same message, id 42, is published twice with different files.
            val firstIds = sync.ensurePublished(1L, 42L, first.path)!!.mediaIds
            val secondIds = sync.ensurePublished(1L, 42L, second.path)!!.mediaIds
            // Plays the role of a guest by building a local file from the first publish's media
            // ids.
            val firstPath = sync.materializeLocalAudio(42L, firstIds, listOf(0L))!!
            assertEquals("first recording", File(firstPath).readText())
            // A file built from the first ids must be flagged as stale once the second ids exist.
            assertTrue(sync.needsRematerialize(firstPath, secondIds))
            // Rebuilding from the second ids must give the new recording's content.
            assertEquals("second recording", File(sync.materializeLocalAudio(42L, secondIds, listOf(0L))!!).readText())
        }
    }

    /** A leader's clip whose attach to the message was refused is attached on the next publish. */
    @Test
    fun leaderAudioIsAttachedAgainAfterARefusal() {
        val app = AppDriver().apply { online() }
        val email = app.signUpAndSignIn()
        val host = ToursJobTest.Account("host${System.nanoTime()}@example.com")
        val tripId = host.tour("Host's Rome walk")
        // Pulls the first numeric "id" from a JSON reply.
        val id = Regex("\"id\"\\s*:\\s*(\\d+)")
        val messageId = id.find(ToursJobTest.Account.call("POST", "v1/trips/$tripId/messages", """{"text":"Welcome"}""", host.token))!!.groupValues[1]
        val clip = File(app.activity.cacheDir, "welcome.mp3").apply { writeText("welcome") }
        runBlocking {
            // Not yet a member: the clip uploads, but the server refuses to attach it to the message.
            val mediaId = app.hostTourAudio().ensurePublished(tripId.toLong(), messageId.toLong(), clip.path)!!.mediaIds.first()
            // The device's account joins the tour with a new invite code.
            ToursJobTest.Account.call("POST", "v1/trips/join", """{"code":"${host.invite(tripId)}"}""", ToursJobTest.Account(email).token)
            // Publishing the same clip again after joining must attach it this time.
            app.hostTourAudio().ensurePublished(tripId.toLong(), messageId.toLong(), clip.path)
            // The host's message list must now carry the clip's media id.
            assertTrue(ToursJobTest.Account.call("GET", "v1/trips/$tripId/messages", null, host.token).contains("\"media_id\":$mediaId"))
        }
    }

    @Test
    fun broadcastNeedsPaidPlan() {
        val app = newTour()
        app.click(app.s(R.string.map_cd_more_actions))
        app.clickInWindows(app.s(R.string.guide_cd_share_invite))
        // Closes the invite sheet opened from the overflow menu so that the broadcast toggle can
        // be reached.
        app.click(app.s(R.string.share_invite_close))
        app.click(app.s(R.string.guide_broadcast_off))
        // A new account without a paid plan gets the upgrade notice instead of a live broadcast.
        app.waitFor(app.s(R.string.guide_broadcast_needs_paid))
        check(!app.has(app.s(R.string.guide_broadcast_on_leading))) { app.texts().toString() }
    }
}
