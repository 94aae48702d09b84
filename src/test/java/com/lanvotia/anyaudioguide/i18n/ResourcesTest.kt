/*
 * Checks that the packaged resources resolve through the application context under Robolectric
 * with a plain Application. The checks cover project string and plural helpers, a name round-trip
 * for every int id in each nested R class, one library string, and that a drawable, a font and
 * three assets open with content.
 */
package com.lanvotia.anyaudioguide.i18n

import com.lanvotia.anyaudioguide.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** The packaged resources answer the app's fixed R ids and the libraries' generated ones. */
@RunWith(RobolectricTestRunner::class)
// A plain Application: these tests read rules and resources, not the app's start.
@Config(application = Application::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun stringAndPluralResolveThroughProjectCode() {
        assertEquals("1 second", DurationCopy.seconds(context, 1))
        assertEquals(
            "Stops after 1 second of silence, at most 3 minutes",
            DurationCopy.guideRecordingDetail(context, 1, 3),
        )
    }

    @Test
    fun everyAppIdAndALibraryIdResolve() {
        for (type in R::class.java.declaredClasses) {
            // Only int fields are checked, so array fields such as styleable groups are skipped.
            for (field in type.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                val name = context.resources.getResourceName(field.getInt(null))
                // Resource names look like "type/entry" and may contain dots, while field names
                // use underscores, so the entry is normalised before comparing.
                assertEquals(field.name, name.substringAfter('/').replace('.', '_'))
            }
        }
        // Checks that the ids of a library's own R class resolve as well.
        assertEquals("Close navigation menu", context.getString(androidx.compose.ui.R.string.close_drawer))
    }

    @Test
    fun drawableFontAndAssetsOpen() {
        assertNotNull(context.getDrawable(R.drawable.ic_check))
        assertNotNull(context.resources.getFont(R.font.jost))
        for (asset in listOf("rome_day2_sample.json", "short_stt/en_bundled_v1.zip", "vad/silero_vad.int8.onnx")) {
            // More than 500 bytes shows that each asset holds real content and is not empty.
            assertTrue(asset, context.assets.open(asset).use { it.readBytes().size } > 500)
        }
    }
}
