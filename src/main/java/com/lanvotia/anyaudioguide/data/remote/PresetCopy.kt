package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import androidx.annotation.ArrayRes

/**
 * Picks one string at random per call.
 */
object PresetCopy {
    fun pick(options: List<String>): String {
        // An empty bank fails here with a clear message, instead of a NoSuchElementException from
        // random().
        require(options.isNotEmpty()) { "Preset copy bank must not be empty" }
        return options.random()
    }

    fun pick(vararg options: String): String = pick(options.toList())

    /** Picks one entry from a string-array resource at random (see [pick]). */
    fun pickArray(context: Context, @ArrayRes id: Int): String =
        pick(context.resources.getStringArray(id).toList())
}
