/*
 * Builds the debug tools settings screen from SettingsViewModel state flows and sends each user
 * action back to a view model method. Rendering is gated: a loading view shows until the initial
 * data is ready and debug access has been resolved and granted, and the screen navigates back if
 * access is denied. The screen is a scrolling column of switch rows, action buttons and two
 * threshold sliders, followed by a readout of the last speech presence measurement. The sliders
 * edit local drafts and commit to the view model only when a drag ends. View model messages appear
 * in an overlaid snackbar and are cleared after it is dismissed.
 */
package com.lanvotia.anyaudioguide.ui.settings

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.components.LabelledSlider
import com.lanvotia.anyaudioguide.ui.components.brandSwitchColors
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

/**
 * Every flow is collected with collectAsStateWithLifecycle, so a new emission recomposes the
 * screen while its lifecycle is active. onBack is called both from the top bar arrow and when
 * access turns out to be denied.
 */
@Composable
fun DebugToolsScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val showDeleteAudioButton by viewModel.showDeleteAudioButton.collectAsStateWithLifecycle()
    val persistOnDeviceLogs by viewModel.persistOnDeviceLogs.collectAsStateWithLifecycle()
    val persistLogBytes by viewModel.persistLogBytes.collectAsStateWithLifecycle()
    val canAccessDebugSettings by viewModel.canAccessDebugSettings.collectAsStateWithLifecycle()
    val debugAccessResolved by viewModel.debugAccessResolved.collectAsStateWithLifecycle()
    val lastSpeechPresence by viewModel.lastSpeechPresence.collectAsStateWithLifecycle()
    val speechAboveAmbient by viewModel.speechAboveAmbient.collectAsStateWithLifecycle()
    val speechAboveFloor by viewModel.speechAboveFloor.collectAsStateWithLifecycle()
    val signedIn by viewModel.signedIn.collectAsStateWithLifecycle()
    val accountBusy by viewModel.accountBusy.collectAsStateWithLifecycle()
    val initialReady by viewModel.initialReady.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()

    // The draft is keyed on the persisted value, so a new value from the view model replaces the
    // draft. While dragging, only the draft changes; the view model gets one write when the
    // gesture finishes.
    var speechAboveAmbientDraft by remember(speechAboveAmbient) {
        mutableFloatStateOf(speechAboveAmbient.toFloat())
    }
    var speechAboveFloorDraft by remember(speechAboveFloor) {
        mutableFloatStateOf(speechAboveFloor.toFloat())
    }

    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val switchColors = brandSwitchColors()

    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshTourSharing()
        viewModel.refreshProfilePrefs()
    }
    // Leave the screen once access has been resolved and denied.
    LaunchedEffect(debugAccessResolved, canAccessDebugSettings) {
        // Until access is resolved, canAccessDebugSettings being false does not navigate away; the
        // loading view covers that period instead.
        if (debugAccessResolved && !canAccessDebugSettings) onBack()
    }
    LaunchedEffect(canAccessDebugSettings) {
        // Re-runs whenever access changes, so the log size is fetched as soon as access becomes
        // granted.
        if (canAccessDebugSettings) viewModel.refreshPersistLogBytes()
    }

    LaunchedEffect(message) {
        // A null message shows nothing. showSnackbar suspends until the snackbar is dismissed or
        // times out, so clearMessage runs only afterwards. If a new message arrives first, this
        // effect is cancelled and restarted, and clearMessage is skipped for the earlier message.
        val msg = message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        viewModel.clearMessage()
    }

    // The Scaffold's own snackbar slot is left empty because the host is drawn inside the content
    // Box, at the top. Zero content insets mean the padding passed to the content reflects only
    // the Scaffold's bars, such as the top bar.
    Scaffold(
        topBar = {
            AppChromeTopBar(
                title = stringResource(R.string.settings_debug_title),
                subtitle = stringResource(R.string.settings_debug_subtitle),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        snackbarHost = {},
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        if (!initialReady || !debugAccessResolved || !canAccessDebugSettings) {
            BrandScreenLoading(modifier = Modifier.padding(padding))
            return@Scaffold
        }

        // The Box lets the snackbar host sit over the scrolling column instead of taking space in
        // it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            DebugSwitchBlock(
                title = stringResource(R.string.settings_debug_delete_audio_title),
                subtitle = stringResource(R.string.settings_debug_delete_audio_subtitle),
                checked = showDeleteAudioButton,
                onCheckedChange = viewModel::setShowDeleteAudioButton,
                switchColors = switchColors,
            )

            SettingsBlockDivider()

            DebugSwitchBlock(
                title = stringResource(R.string.settings_debug_persist_log_title),
                subtitle = stringResource(R.string.settings_debug_persist_log_subtitle),
                checked = persistOnDeviceLogs,
                onCheckedChange = viewModel::setPersistOnDeviceLogs,
                switchColors = switchColors,
                status = if (persistLogBytes <= 0L) {
                    stringResource(R.string.settings_debug_persist_log_empty)
                } else {
                    stringResource(
                        R.string.settings_debug_persist_log_size,
                        Formatter.formatShortFileSize(context, persistLogBytes),
                    )
                },
            )

            SettingsBlockDivider()

            DebugActionBlock(
                title = stringResource(R.string.settings_debug_on_phone_logs_title),
                subtitle = stringResource(R.string.settings_debug_on_phone_logs_subtitle),
                enabled = persistLogBytes > 0L,
                onClick = viewModel::clearOnDeviceLogs,
                label = stringResource(R.string.settings_debug_persist_log_clear),
            )

            SettingsBlockDivider()

            DebugActionBlock(
                title = stringResource(R.string.settings_debug_clear_chat_cache_title),
                subtitle = stringResource(R.string.settings_debug_clear_chat_cache_subtitle),
                enabled = !accountBusy && signedIn,
                onClick = viewModel::clearLocalChatCache,
                label = stringResource(R.string.settings_debug_clear_chat_cache),
            )

            SettingsBlockDivider()

            DebugActionBlock(
                title = stringResource(R.string.settings_debug_browse_title),
                subtitle = stringResource(R.string.settings_debug_browse_subtitle),
                enabled = !accountBusy && signedIn,
                onClick = viewModel::clearBrowseDestinations,
                label = stringResource(R.string.settings_debug_browse_clear),
            )

            SettingsBlockDivider()

            DebugActionBlock(
                title = stringResource(R.string.settings_debug_reset_prompts_title),
                subtitle = stringResource(R.string.settings_debug_reset_prompts_subtitle),
                enabled = true,
                onClick = viewModel::resetOneTimePrompts,
                label = stringResource(R.string.settings_debug_reset_prompts),
            )

            SettingsBlockDivider()

            DebugActionBlock(
                title = stringResource(R.string.settings_debug_graphics_title),
                subtitle = stringResource(R.string.settings_debug_graphics_subtitle),
                enabled = !accountBusy && signedIn,
                onClick = viewModel::resetTourGraphics,
                label = stringResource(
                    if (accountBusy) {
                        R.string.settings_debug_graphics_refreshing
                    } else {
                        R.string.settings_debug_graphics_refresh
                    },
                ),
            )

            SettingsBlockDivider()

            // The label is read here because stringResource is composable and cannot be called
            // inside the onClick lambda.
            val testCrashLabel = stringResource(R.string.settings_debug_test_crash)
            // Deliberate crash to verify crash reporting.
            DebugActionBlock(
                title = stringResource(R.string.settings_debug_crashlytics_title),
                subtitle = stringResource(R.string.settings_debug_crashlytics_subtitle),
                enabled = true,
                onClick = { throw RuntimeException(testCrashLabel) },
                label = testCrashLabel,
                destructive = true,
            )

            SettingsBlockDivider()

            Column(modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp)) {
                SettingsBlockTitle(stringResource(R.string.settings_debug_vad_margins_title))
                SettingsBlockSubline(stringResource(R.string.settings_debug_vad_margins_subtitle))
            }
            // The start and end labels are fixed strings and must be kept in step with valueRange
            // by hand. The draft float is truncated when saved, so 849.7 becomes 849. With steps =
            // 12 counted as interior stops, the 1300-wide range splits into 13 intervals of 100.
            LabelledSlider(
                value = speechAboveAmbientDraft,
                valueLabel = speechAboveAmbientDraft.toInt().toString(),
                startLabel = "200",
                endLabel = "1500",
                onChange = { speechAboveAmbientDraft = it },
                onChangeFinished = { viewModel.setSpeechAboveAmbient(speechAboveAmbientDraft.toInt()) },
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                valueRange = 200f..1500f,
                steps = 12,
                label = stringResource(R.string.settings_debug_vad_above_ambient_label),
            )
            // The same draft-and-commit pattern applies to the floor margin. Here, 14 interior
            // steps split the 1500-wide range from 300 to 1800 into 15 intervals of 100.
            LabelledSlider(
                value = speechAboveFloorDraft,
                valueLabel = speechAboveFloorDraft.toInt().toString(),
                startLabel = "300",
                endLabel = "1800",
                onChange = { speechAboveFloorDraft = it },
                onChangeFinished = { viewModel.setSpeechAboveFloor(speechAboveFloorDraft.toInt()) },
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                valueRange = 300f..1800f,
                steps = 14,
                label = stringResource(R.string.settings_debug_vad_above_floor_label),
            )

            SettingsBlockDivider()

            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                SettingsBlockTitle(stringResource(R.string.settings_debug_speech_title))
                // The threshold figures are literal arguments, independent of the slider values
                // above.
                SettingsBlockSubline(
                    stringResource(R.string.settings_debug_speech_thresholds, "800", 250, 1200),
                )
                // The value is copied to a local val because a delegated property cannot be
                // smart-cast after the null check.
                val presence = lastSpeechPresence
                if (presence == null) {
                    SettingsStatusLine(stringResource(R.string.settings_debug_speech_none))
                } else {
                    // "%.0f" rounds to a whole number using the default locale, for example 412.6
                    // becomes "413".
                    SettingsStatusLine(
                        stringResource(
                            R.string.settings_debug_speech_avg,
                            "%.0f".format(presence.avgSpeechRms),
                            "%.0f".format(presence.avgSilenceRms),
                        ),
                    )
                    SettingsStatusLine(
                        stringResource(
                            R.string.settings_debug_speech_detail,
                            presence.peakAbs,
                            "%.0f".format(presence.rms),
                            "%.0f".format(presence.speechDutyCycle * 100f),
                            presence.speechRunMs,
                            presence.reason,
                        ),
                    )
                }
            }

            // The empty Box adds bottom spacing after the last block in the scroll.
            Box(modifier = Modifier.height(14.dp))
        }

            AppChromeSnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp),
            )
        }
    }
}

/**
 * Lays out text on the left and a switch on the right. The text column's weight of 1f gives it all
 * the width the switch does not use, so long subtitles wrap instead of pushing the switch off
 * screen. The status line is drawn only when status is non-null.
 */
@Composable
private fun DebugSwitchBlock(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    switchColors: SwitchColors,
    status: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            SettingsBlockTitle(title)
            SettingsBlockSubline(subtitle)
            if (status != null) SettingsStatusLine(status)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = switchColors,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * Stacks title, subtitle and a button, passing enabled and destructive through to
 * SettingsActionButton unchanged. destructive defaults to false, so only callers that ask for it
 * get that styling.
 */
@Composable
private fun DebugActionBlock(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
    label: String,
    destructive: Boolean = false,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        SettingsBlockTitle(title)
        SettingsBlockSubline(subtitle)
        SettingsActionButton(
            onClick = onClick,
            modifier = Modifier.padding(top = 10.dp),
            enabled = enabled,
            destructive = destructive,
        ) {
            Text(label)
        }
    }
}
