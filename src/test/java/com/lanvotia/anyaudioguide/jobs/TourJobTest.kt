package com.lanvotia.anyaudioguide.jobs

import android.Manifest
import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppTest
import com.lanvotia.anyaudioguide.R
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/** A new account (or [app]'s, when signed in) types its tour to the guide (the stand-in plans one stop per named place) and starts it. */
internal fun newTour(app: AppDriver = AppDriver().apply { online() }): AppDriver {
    if (!app.has(app.s(R.string.nav_tours))) app.signUpAndSignIn()
    app.click(app.s(R.string.tours_type_it))
    app.waitFor(app.s(R.string.create_tour_title_create))
    app.type(app.s(R.string.interview_placeholder), "Colosseum, Forum and Pantheon")
    app.click(app.s(R.string.guide_cd_send))
    app.waitFor(app.s(R.string.review_start_audio_guide))
    app.waitFor("Pantheon")
    app.type(app.s(R.string.review_field_title), "Rome in a day")
    app.click(app.s(R.string.review_start_audio_guide))
    app.waitFor(app.s(R.string.guide_placeholder_guide))
    return app
}

/** Tour creation by the typed interview, the Guide tab, tour settings and the map, against the stand-in server. */
class TourJobTest : AppTest() {

    @Test
    fun createTourByTypingThenSave() {
        val app = newTour()
        // The interview opened by playing its spoken clip from the downloaded canned pack.
        assertTrue(ShadowLog.getLogsForTag("AnyAudioGuide").any { "interview_queue_play | path=" in it.msg && "/canned_intros/" in it.msg })
        println("Guide: ${app.texts()}")
        app.click("Tours")
        app.waitFor("Rome in a day")
        println("Tours: ${app.texts()}")
    }

    @Test
    fun guideAnswersByText() {
        val app = newTour()
        app.type(app.s(R.string.guide_placeholder_guide), "Who built it?")
        app.click(app.s(R.string.guide_cd_send))
        // The stand-in's answer comes as a chaptered audio message, with its media bar.
        app.waitFor(app.s(R.string.chat_cd_forward_10))
    }

    @Test
    fun tourSettingsSaveAndMapListsStops() {
        val app = newTour()
        app.click(app.s(R.string.map_cd_more_actions))
        app.clickInWindows(app.s(R.string.settings_tour_title))
        app.waitFor(app.s(R.string.settings_stop_bar_title))
        // Stops bar off: the guide screen's "Arrived" bar goes.
        app.toggle(0)
        app.click("Guide")
        val end = System.currentTimeMillis() + 10_000
        while (app.has(app.s(R.string.guide_stop_arrived))) { check(System.currentTimeMillis() < end) { "stops bar still shown" }; app.settle(200) }
        // No Maps key here: the map area shows the app's notice; the stops and the travel mode still work.
        app.click("Map")
        app.waitFor(app.s(R.string.map_maps_api_key_missing))
        app.waitFor("Pantheon")
        app.click(app.s(R.string.map_travel_mode_title))
        app.clickInWindows("Walk")
        app.waitFor(app.s(R.string.map_travel_mode_title) + ": walk")
    }
}
