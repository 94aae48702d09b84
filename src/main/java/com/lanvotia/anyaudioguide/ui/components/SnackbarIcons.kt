/*
 * Links sound modes to icon tokens embedded in snackbar text, and tokens to vector icons. Callers
 * find tokens with tokenPattern, resolve them with iconFor, and test a message with containsToken.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.ui.graphics.vector.ImageVector
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode

/**
 * Icon tokens that can be embedded in snackbar messages, and the icons they map to.
 */
object SnackbarIcons {
    const val SOUND_SILENT = "{icon:sound_silent}"
    const val SOUND_CUES = "{icon:sound_cues}"

    /**
     * Every mode other than Silent maps to SOUND_CUES.
     */
    fun forSoundMode(mode: GuideSoundMode): String =
        if (mode == GuideSoundMode.Silent) SOUND_SILENT else SOUND_CUES

    private val icons: Map<String, ImageVector> = mapOf(
        SOUND_SILENT to Icons.AutoMirrored.Filled.VolumeMute,
        SOUND_CUES to Icons.AutoMirrored.Filled.VolumeDown,
    )

    /**
     * This also matches well-formed tokens that have no icon, and for those iconFor returns null.
     */
    internal val tokenPattern = Regex("\\{icon:[a-z_]+\\}")

    internal fun iconFor(token: String): ImageVector? = icons[token]

    fun containsToken(message: String): Boolean = icons.keys.any { message.contains(it) }
}
