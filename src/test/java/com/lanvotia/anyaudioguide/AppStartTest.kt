package com.lanvotia.anyaudioguide

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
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
        val app = AppDriver()
        app.waitFor(app.activity.getString(R.string.auth_log_in))
        println("Texts on the first screen:")
        app.texts().forEach { println("  $it") }
        val png = File("target/start-screen.png")
        app.screenshot(png)
        println("Screenshot: ${png.absolutePath}")
    }
}
