/*
 * Keeps a weak reference to the last attached Activity; current() returns it only while it is
 * neither finishing nor destroyed.
 */
package com.lanvotia.anyaudioguide.audio

import android.app.Activity
import java.lang.ref.WeakReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tracks the currently visible Activity.
 */
@Singleton
class ForegroundActivityHolder @Inject constructor() {
    @Volatile
    private var ref: WeakReference<Activity>? = null

    fun attach(activity: Activity) { ref = WeakReference(activity) }

    fun detach(activity: Activity) {
        // The identity check stops a late detach of an older Activity from clearing a newer one.
        if (ref?.get() === activity) ref = null
    }

    fun current(): Activity? = ref?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
}
