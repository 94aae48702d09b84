package com.lanvotia.anyaudioguide.jobs

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.lanvotia.anyaudioguide.audio.MonoWavWriter
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.dataStore
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader
import com.lanvotia.anyaudioguide.data.remote.dto.RomeSampleDto
import com.lanvotia.anyaudioguide.ui.trip.DashboardEntryPoint
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import androidx.datastore.preferences.core.edit
import org.robolectric.RuntimeEnvironment
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.time.LocalDate
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import androidx.media3.session.MediaSession
import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppTest
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.invite.JoinFailure
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.robolectric.shadows.ShadowChoreographer
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The Tours tab, Quick start and a group tour, against the stand-in server. */
class ToursJobTest : AppTest() {
    /** A second account (or the app user's other device) talking to the stand-in server over HTTP. */
    class Account(email: String, password: String = "Secret-pass-42") {
        val token: String

        init {
            if (!call("POST", "v1/auth/login", """{"email":"$email","password":"$password"}""").contains("access_token")) {
                call("POST", "v1/auth/register", """{"email":"$email","password":"$password","display_name":"Host","terms_accepted":true}""")
                val t = Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(AppDriver.mails(email))!!.groupValues[1]
                call("POST", "v1/auth/verify-email", """{"token":"$t"}""")
            }
            token = field(call("POST", "v1/auth/login", """{"email":"$email","password":"$password"}"""), "access_token")
        }

        fun tour(title: String): String =
            Regex("\"id\"\\s*:\\s*(\\d+)").find(call("POST", "v1/trips", """{"client_uuid":"${UUID.randomUUID()}","title":"$title"}""", token))!!.groupValues[1]

        fun invite(tripId: String): String = field(call("POST", "v1/trips/$tripId/invites", "{}", token), "code")

        companion object {
            fun field(json: String, name: String) = Regex("\"$name\"\\s*:\\s*\"([^\"]+)\"").find(json)!!.groupValues[1]

            fun call(method: String, path: String, body: String? = null, token: String? = null): String {
                val c = URI(AppDriver.apiRoot + path).toURL().openConnection() as HttpURLConnection
                c.requestMethod = method
                c.setRequestProperty("Content-Type", "application/json")
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
                return ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText()).orEmpty()
            }
        }
    }


    /**
     * Static state outlives a test in the shared sandbox: Media3's session registry (the next app's
     * session would clash) and the DataStore delegates (the next app would read this one's stores).
     */
    private var app: AppDriver? = null


    @Test
    fun toursTab() {
        val app = AppDriver().also { this.app = it }
        val email = app.signUpAndSignIn()
        // No location permission: the nearby rail offers the app's own location-off path.
        app.waitFor(app.s(R.string.tours_location_off_hint))
        // A tour the account made on another device shows once the tab comes back.
        Account(email).tour("Old Town walk")
        app.controller.pause().resume()
        app.waitFor("Old Town walk")
        // Share an invite for it: the sheet shows a fresh 13-letter code.
        app.click(app.s(R.string.tours_share))
        app.waitFor(app.s(R.string.share_invite_link).uppercase())
        assertTrue(app.texts().toString(), app.texts().any { Regex("[A-Z2-9]{13}").matches(it) })
        app.click(app.s(R.string.share_invite_close))
        // Open (resume) it: the Guide tab.
        app.click(app.s(R.string.tours_continue_tour))
        app.settle(2000)
        println("GUIDE: ${app.texts()}")
    }

    @Test
    fun quickStart() {
        val app = AppDriver().also { this.app = it }
        app.signUpAndSignIn()
        app.click(app.s(R.string.trip_setup_quick_start))
        app.type(app.s(R.string.quick_start_search_placeholder), "Florence")
        app.click("Florence, Italy")
        app.click(app.s(R.string.quick_start_start_guide))
        app.settle(2000)
        println("QUICK: ${app.texts()}")
    }

    @Test
    fun groupTour() {
        val host = Account("host${System.nanoTime()}@example.com")
        val tripId = host.tour("Host's Rome walk")
        val code = host.invite(tripId)
        val app = AppDriver().also { this.app = it }
        app.signUpAndSignIn()
        app.click(app.s(R.string.trip_setup_join_with_code))
        // A short code is refused before any call, with the codes' real length.
        app.type(app.s(R.string.trip_setup_invite_code_label), "XYZ12")
        app.click(app.s(R.string.trip_setup_join))
        app.waitFor("Invite codes have ${JoinFailure.CODE_LENGTH} characters")
        app.click(app.s(R.string.trip_setup_join_with_code))
        app.type(app.s(R.string.trip_setup_invite_code_label), code)
        app.click(app.s(R.string.trip_setup_join))
        app.waitFor(app.s(R.string.msg_joined_tour))
        app.settle(2000)
        println("JOINED: ${app.texts()}")
        // The host stops sharing; the server tells the guest over the realtime socket.
        Account.call("DELETE", "v1/trips/$tripId/invites", null, host.token)
        app.waitFor(app.s(R.string.msg_host_ended_sharing))
        println("ENDED: ${app.texts()}")
    }

    /** The tour of newTour, on [app]'s account (a new one by default), once the server has its saved plan. */
    private fun newTour(app: AppDriver = AppDriver().apply { online() }): AppDriver {
        this.app = app
        if (!app.has(app.s(R.string.nav_tours))) email = app.signUpAndSignIn()
        com.lanvotia.anyaudioguide.jobs.newTour(app)
        // The saved plan (its title too) reached the server, and the app took the server's answer.
        val serverId = app.guide().activeTrip.value!!.serverTripId
        val token = Account(email!!).token
        val end = System.currentTimeMillis() + 10_000
        while (!Account.call("GET", "v1/trips/$serverId", null, token).contains("\"title\":\"Rome in a day\"")) {
            check(System.currentTimeMillis() < end) { Account.call("GET", "v1/trips/$serverId", null, token) }
            app.settle(200)
        }
        app.settle(1000)
        return app
    }

    private var email: String? = null

    private fun AppDriver.guide() = ViewModelProvider(activity)[GuideViewModel::class.java]
    private fun AppDriver.entry() = EntryPointAccessors.fromApplication(activity.applicationContext, DashboardEntryPoint::class.java)
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun sampleTour() {
        val app = AppDriver().also { this.app = it }
        app.signUpAndSignIn()
        val sample = Json.decodeFromString(RomeSampleDto.serializer(), app.activity.assets.open("rome_day2_sample.json").reader().readText())
        // The Tours tab's GuideViewModel (AppNavGraph takes it with hiltViewModel() from the activity).
        app.guide().loadRomeSample()
        app.waitFor(app.s(R.string.msg_rome_sample_loaded))
        app.waitFor(sample.title)
        val repo = app.entry().tripRepository()
        val trip = runBlocking { repo.getAllTrips() }.single { it.title == sample.title }
        assertEquals(sample.stops.map { it.name }, runBlocking { repo.getStopPlaces(trip.id) }.sortedBy { it.sortOrder }.map { it.name })
    }

    @Test
    fun deleteTour() {
        val app = newTour()
        val serverId = app.guide().activeTrip.value!!.serverTripId
        val token = Account(email!!).token
        app.click(app.s(R.string.map_cd_more_actions))
        app.clickInWindows(app.s(R.string.guide_cd_edit_tour))
        app.click(app.s(R.string.review_delete_tour))
        app.clickInWindows(app.s(R.string.review_action_delete))
        app.waitFor(app.s(R.string.nav_tours))
        val end = System.currentTimeMillis() + 10_000
        while (app.has("Rome in a day")) { check(System.currentTimeMillis() < end) { "tour still listed: ${app.texts()}" }; app.settle(200) }
        // The stand-in server lost it too (DELETE v1/trips/{id}).
        assertFalse(Account.call("GET", "v1/trips/$serverId", null, token).contains("client_uuid"))
    }

    @Test
    fun approachAlert() {
        // Location allowed (the Guide tab turns GPS off when the permission is denied), and notifications.
        val app = AppDriver().apply { online() }
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        newTour(app)
        val vm = app.guide()
        val repo = app.entry().tripRepository()
        val trip = vm.activeTrip.value!!
        // The next stop gets its pin, as the place editor attaches an address.
        val forum = runBlocking { repo.getStopPlaces(trip.id) }.single { it.name == "Forum" }
        assertTrue(runBlocking { repo.setPlaceAddress(trip.id, forum.id, "Via della Salara Vecchia, Rome", 41.8925, 12.4853, null) })
        vm.refreshTrip()
        app.settle(1000)
        // The fused provider has no fix to give under Robolectric: the fixes go to the tracker's own callback.
        val callback = app.entry().locationTracker().field<LocationCallback>("callback")
        listOf(41.9028 to 12.4964, 41.8927 to 12.4856).forEach { (lat, lon) ->
            callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = lat; longitude = lon; accuracy = 10f })))
            app.settle(500)
        }
        app.waitFor("Approaching Forum")
        val shown = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.map { it.extras.getString(android.app.Notification.EXTRA_TITLE) }.toString(),
            shown.any { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "Forum" })
    }

    @Test
    fun voiceClipUpload() {
        // The server asks for voice clips (an admin switch on the real backend; off on the stand-in unless set).
        Account.call("POST", "stand-in/client-config", """{"voice_clip_retain":true}""")
        try {
            val app = AppDriver().apply { online() }.also { this.app = it }
            // Sign up with the product-improvement consent ticked (the third box).
            val email = app.signUpAndSignIn(boxes = listOf(0, 2)).also { this.email = it }
            // The Profile tab fetches the account (v1/me), whose consent the app applies.
            app.click(app.s(R.string.nav_profile))
            app.settle(1500)
            app.click(app.s(R.string.nav_tours))
            newTour(app)
            // A spoken question's clip, as the guide's recorder writes it: a quiet start, then speech-loud sound.
            val clip = File(app.activity.cacheDir, "question.wav")
            MonoWavWriter(clip, 16_000).use { w ->
                w.writePcm16Le(ShortArray(32_000) { i -> (sin(i * 0.09) * (if (i < 12_000) 30.0 else 9_000.0)).toInt().toShort() })
            }
            val vm = app.guide()
            val presence = vm.field<SpeechPresenceAnalyzer>("speechPresenceAnalyzer").analyze(clip)
            assertTrue(presence.toString(), presence.hasLikelySpeech)
            vm.field<VoiceClipUploader>("voiceClipUploader").uploadAsync(clip, null, presence, "guide", vm.activeTrip.value!!.serverTripId)
            val end = System.currentTimeMillis() + 10_000
            while (!File("target/stand-in-server.log").readText().contains("[voice-clip] from=$email")) {
                check(System.currentTimeMillis() < end) { "no voice clip reached the server" }
                app.settle(200)
            }
        } finally {
            Account.call("POST", "stand-in/client-config", """{"voice_clip_retain":false}""")
        }
    }

    @Test
    fun reviewPrompt() {
        // The app was opened yesterday: today's open is the second day in a row, when the Tours tab asks for a review.
        val context = RuntimeEnvironment.getApplication()
        runBlocking { context.dataStore.edit { it[AppSettingsRepository.KEY_APP_OPEN_DATE] = LocalDate.now().minusDays(1).toString() } }
        val app = newTour()
        app.click(app.s(R.string.nav_tours))
        app.waitFor("Rome in a day")
        app.settle(3000)
        // Play's review flow was asked; with no Play Store it gives no ticket, so nothing is marked asked and the tab carries on.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("PlayCore").any { "requestInAppReview" in it.msg })
        assertEquals(null, runBlocking { context.dataStore.data.first()[AppSettingsRepository.KEY_REVIEW_ASKED] })
        app.waitFor("Rome in a day")
    }
}
