package com.lanvotia.anyaudioguide.i18n

import com.lanvotia.anyaudioguide.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The packaged resources answer the app's fixed R ids: a string with a plural inside it. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun stringAndPluralResolveByTheirRIds() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("1 second", DurationCopy.seconds(context, 1))
        assertEquals(
            "Stops after 1 second of silence, at most 3 minutes",
            DurationCopy.guideRecordingDetail(context, 1, 3),
        )
        assertEquals("AI Audio Guide", context.getString(R.string.app_name))
    }
}
