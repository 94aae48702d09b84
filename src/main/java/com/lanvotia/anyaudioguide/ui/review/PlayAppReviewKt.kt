/*
 * Adds an Activity lookup to any Context, kept in the Java class PlayAppReviewKt by the JvmName
 * annotation.
 */
@file:JvmName("PlayAppReviewKt")

package com.lanvotia.anyaudioguide.ui.review

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Walks the ContextWrapper chain to the hosting Activity, or returns null if there is none.
 */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        // A context that is neither an Activity nor a wrapper can't be unwrapped further, so the
        // search stops with null.
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return null
}
