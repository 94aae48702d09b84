package com.lanvotia.anyaudioguide.jobs

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.media3.session.MediaSession
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lanvotia.anyaudioguide.AppDriver
import com.lanvotia.anyaudioguide.AppTest
import com.lanvotia.anyaudioguide.MainActivity
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.update.AppUpdateDownloadWorker
import com.lanvotia.anyaudioguide.notifications.BootCompletedReceiver
import com.lanvotia.anyaudioguide.notifications.GuideSessionActionReceiver
import com.lanvotia.anyaudioguide.ui.trip.DashboardEntryPoint
import dagger.hilt.EntryPoints
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Settings (global, voice, notifications, debug), background work and deep links, against the stand-in server. */
class SettingsJobTest : AppTest() {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    private fun AppDriver.openSettings(row: Int? = null) {
        click(s(R.string.tours_settings_cd))
        waitFor(s(R.string.settings_check_for_update))
        row?.let { click(s(it)) }
    }

    /** The switch in the row titled [label]: the first switch whose bottom lies below the title's top (unclipped). */
    private fun AppDriver.switchOf(label: String): SemanticsNode {
        val top = waitFor(label).positionInRoot.y
        return nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .sortedBy { it.positionInRoot.y }.first { it.positionInRoot.y + it.size.height > top }
    }

    private fun AppDriver.isOn(label: String) = switchOf(label).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    private fun AppDriver.flip(label: String) {
        switchOf(label).config[SemanticsActions.OnClick].action!!.invoke()
        settle(500)
    }

    private fun logged(event: String) = ShadowLog.getLogsForTag("AnyAudioGuide").any { event in it.msg }

    private fun until(what: String, timeoutMs: Long = 20_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    private fun http(method: String, path: String, body: String?, token: String? = null): String {
        val c = URI(AppDriver.apiRoot + path).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun field(json: String, key: String) = Regex("\"$key\"\\s*:\\s*\"?([^\",}]+)").find(json)!!.groupValues[1]

    private fun token(email: String) =
        field(http("POST", "v1/auth/login", """{"email":"$email","password":"Secret-pass-42"}"""), "access_token")

    /** A local tour within today's dates, made the active one. */
    private fun activeTourToday(title: String): Long {
        val trips = EntryPoints.get(ctx, DashboardEntryPoint::class.java).tripRepository()
        val today = LocalDate.now().toString()
        // Off the main thread, which the app's own coroutines need meanwhile.
        val made = CoroutineScope(Dispatchers.IO).async {
            trips.createTrip(title, "history", listOf("Old Bridge"), startDate = today, endDate = today).also { trips.activateTrip(it) }
        }
        until("tour made") { made.isCompleted }
        return runBlocking { made.await() }
    }


    @Test
    fun globalSettingPersists() {
        val app = AppDriver()
        app.signUpAndSignIn()
        app.openSettings()
        val wake = app.s(R.string.settings_hands_free_wake_title)
        val before = app.isOn(wake)
        app.flip(wake)
        assertEquals(!before, app.isOn(wake))
        // A new activity reads the stored setting back.
        app.controller.pause().stop().destroy()
        val again = AppDriver()
        again.waitFor(again.s(R.string.nav_tours))
        again.openSettings()
        assertEquals(!before, again.isOn(wake))
    }

    @Test
    fun voiceSettingsListServerVoices() {
        val app = AppDriver()
        val email = app.signUpAndSignIn()
        app.openSettings(R.string.settings_voice_title)
        app.waitFor("Onyx")
        // The server's list replaces the built-in catalogue, which also has Marin.
        assertFalse(app.has("Marin"))
        app.click("Coral")
        until("voice stored on the server") { "coral" in http("GET", "v1/me/voice", null, token(email)) }
        // Preview plays the chosen voice's clip from the downloaded pack.
        app.click(app.s(R.string.settings_voice_preview))
        until("preview played") { logged("canned_intro_cache_hit | kind=preview voice=coral") && logged("tts_voice_preview | voice=coral") }
    }

    @Test
    fun notificationSettingsToggleReminder() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val app = AppDriver()
        app.signUpAndSignIn()
        app.openSettings(R.string.settings_notifications_title)
        val evening = app.s(R.string.settings_evening_reminder_title)
        val before = app.isOn(evening)
        app.flip(evening)
        assertEquals(!before, app.isOn(evening))
    }

    @Test
    fun debugToolsOpenForStaff() {
        val app = AppDriver()
        val email = app.signUpAndSignIn()
        http("POST", "stand-in/role", """{"email":"$email","role":"tester"}""")
        app.openSettings(R.string.settings_debug_title)
        app.waitFor(app.s(R.string.settings_debug_subtitle))
    }

    @Test
    fun tourRemindersAlarmBootAndNotification() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val app = AppDriver()
        app.signUpAndSignIn()
        app.openSettings(R.string.settings_notifications_title)
        app.flip(app.s(R.string.settings_morning_reminder_title))
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        until("morning alarm") { shadowOf(am).scheduledAlarms.isNotEmpty() }
        // A reboot loses alarms; BootCompletedReceiver puts them back from the settings.
        am.cancel(shadowOf(am).peekNextScheduledAlarm()!!.operation!!)
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(ctx, BootCompletedReceiver::class.java))
        until("alarm after boot") { shadowOf(am).scheduledAlarms.isNotEmpty() }
        // The alarm fires TourReminderReceiver, which posts the reminder for the active tour.
        activeTourToday("Riga walk")
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm()!!)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)
        until("reminder notification") { nm.allNotifications.isNotEmpty() }
        println("Reminder: ${nm.allNotifications.map { it.extras.getCharSequence("android.text") }}")
    }

    @Test
    fun notificationActionRunsHandler() {
        val app = AppDriver()
        app.signUpAndSignIn()
        ctx.sendBroadcast(Intent(GuideSessionActionReceiver.ACTION_TOGGLE_HANDS_FREE).setClass(ctx, GuideSessionActionReceiver::class.java))
        app.settle(500)
        assertTrue(logged("cmd=ToggleHandsFree offered=true"))
        // GuideViewModel's handler asks for hands-free, which needs the microphone permission.
        until("hands-free handler") { logged("hands_free_blocked") }
    }

    @Test
    fun selfUpdateDownloadsChecksAndHandsTheApkToTheInstaller() {
        // Android names the app's main process after its package (Robolectric leaves the name unset); WorkManager runs work
        // only there. Its instance (made by androidx.startup) outlives the JVM's first app: this app gets its own, as a new
        // process would.
        ctx.applicationInfo.processName = ctx.packageName
        listOf("sDefaultInstance", "sDelegatedInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        WorkManager.initialize(ctx, Configuration.Builder().build())
        val app = AppDriver()
        app.signUpAndSignIn()
        app.online()
        // The user has let the app install packages (system settings: install unknown apps).
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val progress = mutableListOf<Float>()
        val coordinator = EntryPoints.get(ctx, AppUpdateDownloadWorker.Deps::class.java).coordinator()
        val watch = CoroutineScope(Dispatchers.IO).launch { coordinator.uiState.collect { s -> s.downloadProgress?.let { synchronized(progress) { progress += it } } } }
        app.openSettings()
        app.click(app.s(R.string.settings_check_for_update))
        // The stand-in site's manifest names 3.0.2821, a patch over the installed 3.0.2820: the prompt offers it.
        app.waitFor(ctx.getString(R.string.settings_update_available, "3.0.2821"))
        app.waitFor(app.s(R.string.update_patch_title))
        app.clickInWindows(app.s(R.string.update_install))
        // The download waits for a connected network (WorkManager's constraint), then runs to the end, is
        // checked against the manifest's SHA-256 and handed to the installer, whose status comes back to UpdateInstallReceiver.
        app.online()
        until("installer's status", 60_000) { logged("update_install_status") }
        watch.cancel()
        assertTrue(logged("update_apk_ready | version=3.0.2821 bytes=${coordinator.uiState.value.manifest!!.sizeBytes}"))
        synchronized(progress) { assertTrue("progress $progress", progress.any { it > 0f && it < 1f } && progress.last() == 1f) }
        app.waitFor(app.s(R.string.settings_update_ready))
    }
}
