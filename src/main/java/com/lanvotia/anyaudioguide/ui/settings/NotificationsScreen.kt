/*
 * Shows the notification settings screen: it reads each preference as lifecycle-aware state from
 * SettingsViewModel and writes changes back through the view model's setters. Turning on the
 * guide-ready, morning or evening toggles is gated on the POST_NOTIFICATIONS runtime permission.
 * The toggle kind is parked in remembered state while the system dialog is open, and the result
 * callback then applies or reverts it. Proximity alerts are stored right away and only prompt for
 * the permission, and their rows are disabled while GPS is off. Nothing but a loading view is
 * shown until the view model reports initialReady.
 */
package com.lanvotia.anyaudioguide.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.common.ApproachThresholdSliders
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandSectionRule
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.components.brandSwitchColors
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val gpsEnabled by viewModel.gpsEnabled.collectAsStateWithLifecycle()
    val approachingStopAlertsEnabled by viewModel.approachingStopAlertsEnabled.collectAsStateWithLifecycle()
    val nearbyPoiAlertsEnabled by viewModel.nearbyPoiAlertsEnabled.collectAsStateWithLifecycle()
    val guideReadyNotificationsEnabled by viewModel.guideReadyNotificationsEnabled.collectAsStateWithLifecycle()
    val approachStopLeadMinutes by viewModel.approachStopLeadMinutes.collectAsStateWithLifecycle()
    val poiLeadMinutes by viewModel.poiLeadMinutes.collectAsStateWithLifecycle()
    val morningReminderEnabled by viewModel.morningReminderEnabled.collectAsStateWithLifecycle()
    val eveningReminderEnabled by viewModel.eveningReminderEnabled.collectAsStateWithLifecycle()
    // Gates the whole body below; until it is true the stored values may not be loaded yet, so no
    // switches are drawn.
    val initialReady by viewModel.initialReady.collectAsStateWithLifecycle()

    val context: Context = LocalContext.current
    val switchColors = brandSwitchColors()

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshTourSharing()
    }

    // Below API 33 (TIRAMISU) notifications need no runtime grant, so this returns true without
    // checking; on 33 and above it reflects the current grant.
    fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    // Maps a toggle kind to its setter; a null or unrecognised kind, such as "stop" or "poi",
    // falls through and changes nothing.
    fun applyPermissionToggle(kind: String?, enabled: Boolean) {
        when (kind) {
            "guide_ready" -> viewModel.setGuideReadyNotificationsEnabled(enabled)
            "morning" -> viewModel.setMorningReminderEnabled(enabled)
            "evening" -> viewModel.setEveningReminderEnabled(enabled)
        }
    }

    // Remembered so the kind survives the recompositions that happen while the permission dialog
    // is shown; null means no reminder-style toggle is waiting on a result.
    val pendingPermissionKind = remember { mutableStateOf<String?>(null) }
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val kind = pendingPermissionKind.value
            // Cleared before applying, so a later permission result cannot reapply the same kind.
            pendingPermissionKind.value = null
            // A proximity toggle launches the dialog without setting a pending kind, so kind is
            // null here and neither branch changes any setting for it.
            if (granted) {
                applyPermissionToggle(kind, true)
            } else if (kind in setOf("morning", "evening", "guide_ready")) {
                // A denied permission turns the pending reminder toggle back off.
                applyPermissionToggle(kind, false)
            }
        }

    // Stores the new value first, whether or not the permission is held. For example, turning
    // "stop" on at API 34 without the grant sets the stop alert to true and then opens the dialog,
    // and a denial leaves it on.
    fun onProximityAlertToggle(kind: String, enabled: Boolean) {
        when (kind) {
            "stop" -> viewModel.setApproachingStopAlertsEnabled(enabled)
            "poi" -> viewModel.setNearbyPoiAlertsEnabled(enabled)
        }
        // Turning an alert off never needs the permission, so no dialog is shown.
        if (!enabled) return
        if (!hasNotificationPermission()) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Unlike proximity alerts, nothing is stored on the way on until the permission is confirmed,
    // so the switch stays unchecked while the dialog is open.
    fun onReminderToggle(kind: String, enabled: Boolean) {
        if (!enabled) {
            applyPermissionToggle(kind, false)
            return
        }
        if (hasNotificationPermission()) {
            applyPermissionToggle(kind, true)
        } else {
            // Must be set before launch so the result callback knows which toggle the answer
            // belongs to.
            pendingPermissionKind.value = kind
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Zero contentWindowInsets means the padding passed to the content comes only from the top
    // bar, not from the system bars.
    Scaffold(
        topBar = {
            AppChromeTopBar(
                title = stringResource(R.string.settings_notifications_title),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
            )
        },
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        if (!initialReady) {
            BrandScreenLoading(modifier = Modifier.padding(padding))
            // Leaves only the Scaffold content lambda, so the top bar and back button stay usable
            // while loading.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            NotificationSectionRule(
                title = stringResource(R.string.settings_notifications_alerts_section),
            )

            // enabled follows gpsEnabled, so with GPS off the row is dimmed and the switch ignores
            // taps but still shows the stored checked value.
            NotificationSwitchRow(
                title = stringResource(R.string.settings_stop_alerts_title),
                subtitle = stringResource(R.string.settings_stop_alerts_subtitle),
                checked = approachingStopAlertsEnabled,
                onCheckedChange = { onProximityAlertToggle("stop", it) },
                enabled = gpsEnabled,
                switchColors = switchColors,
            )
            SettingsBlockDivider()
            NotificationSwitchRow(
                title = stringResource(R.string.settings_poi_alerts_title),
                subtitle = stringResource(R.string.settings_poi_alerts_subtitle),
                checked = nearbyPoiAlertsEnabled,
                onCheckedChange = { onProximityAlertToggle("poi", it) },
                enabled = gpsEnabled,
                switchColors = switchColors,
            )
            SettingsBlockDivider()
            // Sits under the alerts heading but goes through the permission-gated reminder path,
            // so it stays off until the grant is confirmed.
            NotificationSwitchRow(
                title = stringResource(R.string.settings_guide_ready_title),
                subtitle = stringResource(R.string.settings_guide_ready_subtitle),
                checked = guideReadyNotificationsEnabled,
                onCheckedChange = { onReminderToggle("guide_ready", it) },
                enabled = true,
                switchColors = switchColors,
            )

            // Sliders appear only with GPS on and at least one proximity alert enabled; each
            // slider follows its own flag. For example, stop on and poi off shows only the stop
            // slider.
            if (gpsEnabled && (approachingStopAlertsEnabled || nearbyPoiAlertsEnabled)) {
                ApproachThresholdSliders(
                    stopLeadMinutes = approachStopLeadMinutes,
                    onStopLeadMinutesChange = viewModel::setApproachStopLeadMinutes,
                    poiLeadMinutes = poiLeadMinutes,
                    onPoiLeadMinutesChange = viewModel::setPoiLeadMinutes,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    showStop = approachingStopAlertsEnabled,
                    showPoi = nearbyPoiAlertsEnabled,
                )
            }

            NotificationSectionRule(
                title = stringResource(R.string.settings_reminders_title),
            )
            NotificationSwitchRow(
                title = stringResource(R.string.settings_morning_reminder_title),
                subtitle = stringResource(R.string.settings_morning_reminder_subtitle),
                checked = morningReminderEnabled,
                onCheckedChange = { onReminderToggle("morning", it) },
                enabled = true,
                switchColors = switchColors,
            )
            SettingsBlockDivider()
            NotificationSwitchRow(
                title = stringResource(R.string.settings_evening_reminder_title),
                subtitle = stringResource(R.string.settings_evening_reminder_subtitle),
                checked = eveningReminderEnabled,
                onCheckedChange = { onReminderToggle("evening", it) },
                enabled = true,
                switchColors = switchColors,
            )
        }
    }
}

/**
 * Adds 16dp side padding and 14dp top padding, with no bottom padding, around each section
 * heading.
 */
@Composable
private fun NotificationSectionRule(
    title: String,
) {
    BrandSectionRule(
        title = title,
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
    )
}

/**
 * One labelled switch row; the caller decides whether it is interactive, and this function handles
 * only layout and dimming.
 */
@Composable
private fun NotificationSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    switchColors: SwitchColors,
) {
    // Alpha comes before padding in the chain, so the whole row, text and switch alike, drops to
    // 45% opacity when disabled.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the text all the width the switch does not use, so long subtitles wrap
        // instead of pushing the switch off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsBlockTitle(title)
            SettingsBlockSubline(subtitle)
        }
        // The 2dp top padding moves the switch down slightly against the top-aligned text column.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.padding(top = 2.dp),
            enabled = enabled,
            colors = switchColors,
        )
    }
}
