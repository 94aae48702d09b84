package com.lanvotia.anyaudioguide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric creates AIAudioGuideApplication from the packaged manifest (its graph
 * built by the given Dagger component) and launches MainActivity. Signed out, the gate leads to
 * the sign-in screen. Prints the texts on screen and saves target/start-screen.png.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppStartTest {
    @Test
    fun signedOutStartReachesSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val signIn = activity.getString(R.string.auth_log_in)
        var texts = emptyList<String>()
        // The gate reads the stored session off the main thread; wait for it to settle.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            texts = screenTexts(activity.window.decorView)
            if (signIn in texts) break
            Thread.sleep(50)
        }
        println("Texts on the first screen:")
        texts.forEach { println("  $it") }
        val png = File("target/start-screen.png")
        saveScreenshot(activity.window.decorView, png)
        println("Screenshot: ${png.absolutePath}")
        assertTrue("sign-in screen not reached: $texts", signIn in texts)
    }

    private fun screenTexts(root: View): List<String> =
        composeRoots(root).flatMap { owner ->
            owner.measureAndLayoutForTest()
            owner.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            }
        }.filter { it.isNotBlank() }

    private fun composeRoots(view: View): List<ViewRootForTest> =
        (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList())

    private fun saveScreenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
