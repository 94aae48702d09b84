package com.lanvotia.anyaudioguide.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaSheet
import java.util.Locale

/** Speed as a short multiplier label: 1f gives "1×", 1.25f gives "1.25×", 0.5f gives "0.5×". */
fun formatPlaybackSpeed(speed: Float): String =
    String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.') + "×"

/** Sheet with the playback speed slider; each released drag goes to [onSpeedChange]. */
@Composable
fun PlaybackSpeedSheet(
    speed: Float,
    onSpeedChange: (Float) -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
) {
    AaSheet(
        title = stringResource(R.string.settings_playback_speed),
        onDismiss = onDismiss,
        content = { PlaybackSpeedSlider(speed = speed, onChange = onSpeedChange, enabled = enabled) },
        actions = { AaDialogPrimary(label = stringResource(R.string.settings_speed_set), onClick = onDismiss, fillAlone = true) },
    )
}

/** The same sheet under the names the interview composer passes. */
@JvmName("PlaybackSpeedSheetOnChange")
@Composable
fun PlaybackSpeedSheet(
    speed: Float,
    onChange: (Float) -> Unit,
    onDismiss: () -> Unit,
) = PlaybackSpeedSheet(speed = speed, onSpeedChange = onChange, onDismiss = onDismiss, enabled = true)

/** The same sheet under the names the tour settings pass (always by name, so the order only keeps the overloads apart). */
@JvmName("PlaybackSpeedSheetOnSelect")
@Composable
fun PlaybackSpeedSheet(
    current: Float,
    onDismiss: () -> Unit,
    onSelect: (Float) -> Unit,
    enabled: Boolean = true,
) = PlaybackSpeedSheet(speed = current, onSpeedChange = onSelect, onDismiss = onDismiss, enabled = enabled)
