package com.lanvotia.anyaudioguide.jobs

import androidx.media3.session.MediaSession
import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppTest
import com.lanvotia.anyaudioguide.R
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
}
