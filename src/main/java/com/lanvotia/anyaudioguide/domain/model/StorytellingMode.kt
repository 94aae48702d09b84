/*
 * Defines a storytelling option whose prompt text comes from a string resource or from its label.
 */
package com.lanvotia.anyaudioguide.domain.model

import android.content.Context
import androidx.annotation.StringRes
import com.lanvotia.anyaudioguide.R

data class StorytellingMode(
    val id: String,
    val label: String,
    val prompt: String,
    @StringRes val labelRes: Int? = null,
    /** When null, prompt is built from [label] (AI-suggested chips). */
    @StringRes val promptRes: Int? = null,
) {
    /**
     * Prefers the prompt resource; with none set, formats the label into the story_tell_me_about
     * resource.
     */
    fun localizedPrompt(context: Context): String =
        promptRes?.let(context::getString) ?: context.getString(R.string.story_tell_me_about, label)
}
