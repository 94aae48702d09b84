package com.lanvotia.anyaudioguide

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.media3.session.MediaSession
import com.lanvotia.anyaudioguide.analytics.NetworkUncaughtGuard
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowChoreographer

/**
 * A job test: one app a test, started by AppDriver. Static state outlives a test in the shared
 * sandbox, so each test ends by closing its activity and clearing Media3's session registry (the
 * next app's session would clash) and the DataStore delegates (the next app would read this one's
 * stores).
 */
@RunWith(AppRunner::class)
abstract class AppTest {
    // Frames come as the clock moves (AppDriver.settle), not at once: an endless animation or a
    // popup's per-frame poll would otherwise run frame after frame without end.
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        // Compose's main dispatcher outlives the test's looper, whose reset drops the dispatch it had
        // posted: its "scheduled" flags stay set and the next app would never run a frame.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")
            .forEach { main.javaClass.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false) }
    }

    /**
     * Records the app's first crash at once, then hands it on to the app's own handlers (Crashlytics'
     * waits seconds before it passes a crash on). What the app's guard drops, a transient network
     * failure, is no crash.
     */
    @Before
    fun recordCrashes() {
        AppDriver.crash = null
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (!NetworkUncaughtGuard.isTransientNetworkFailure(error)) AppDriver.crash = AppDriver.crash ?: error
            appHandler?.uncaughtException(thread, error)
        }
    }

    @After
    fun resetStaticState() {
        AppDriver.current?.controller?.pause()?.stop()?.destroy()
        AppDriver.current = null
        val sessions = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }
        (sessions.get(null) as Map<*, *>).values.toList().forEach { (it as MediaSession).release() }
        listOf("data.auth.CreateSignalsStoreKt", "data.auth.AuthRepositoryKtKt", "data.auth.AcquisitionStoreKt", "data.update.AppUpdateStoreKt", "data.local.AppSettingsDataStoreKt")
            .flatMap { Class.forName("com.lanvotia.anyaudioguide.$it").declaredFields.filter { f -> f.name.endsWith("\$delegate") } }
            .forEach { f ->
                val delegate = f.apply { isAccessible = true }.get(null)
                delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            }
        // A crash after the test's last step fails it too.
        AppDriver.failOnCrash()
    }
}
