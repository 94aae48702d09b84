/*
 * Shows the in-tour settings screen, built from state flows read from SettingsViewModel, and asks
 * the view model once to refresh tour sharing. A loading placeholder stands in for the whole body
 * until initialReady is true. State remembered here controls three sheets (navigation app,
 * playback speed and broadcast code). It also caches the last invite returned by shareInvite, so
 * the share-code row and the broadcast sheet can reuse it without asking again. View-model
 * messages appear in a snackbar and are then cleared. The private composables at the end give the
 * switch rows, choices, heading and dividers one shared layout.
 */
package com.lanvotia.anyaudioguide.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.common.PlaybackSpeedSheet
import com.lanvotia.anyaudioguide.ui.common.formatPlaybackSpeed
import com.lanvotia.anyaudioguide.ui.components.AaSheet
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.components.BrandSectionRule
import com.lanvotia.anyaudioguide.ui.components.BroadcastTourSheet
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.ui.components.brandSwitchColors
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Composable
fun TourSettingsScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // The sharing and stopBar values are nullable; while either is null its rows are left out, and
    // a null stopBar also hides the navigation-app row below.
    val sharing by viewModel.tourSharing.collectAsStateWithLifecycle()
    val stopBar by viewModel.tourStopBar.collectAsStateWithLifecycle()
    val sharingMine by viewModel.shareMyTourLocation.collectAsStateWithLifecycle()
    val playbackSpeed by viewModel.playbackSpeed.collectAsStateWithLifecycle()
    val preferredNavPackage by viewModel.preferredNavPackage.collectAsStateWithLifecycle()
    val hostControlsLocked by viewModel.hostControlsLocked.collectAsStateWithLifecycle()
    val initialReady by viewModel.initialReady.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // This host is drawn by AppChromeSnackbarHost inside the content Box, not by the Scaffold's
    // snackbarHost slot, which stays empty.
    val snackbarHostState = remember { SnackbarHostState() }
    // These flags and invite holders are remembered, so they survive recomposition but reset when
    // the screen leaves composition.
    var showPlaybackSpeedSheet by remember { mutableStateOf(false) }
    var showNavAppSheet by remember { mutableStateOf(false) }
    // createdInvite caches the last invite from shareInvite, while shareCodePrompt is what the
    // broadcast sheet shows; the prompt is null while a fresh invite is still pending.
    var createdInvite by remember { mutableStateOf<ShareInviteContent?>(null) }
    var shareCodePrompt by remember { mutableStateOf<ShareInviteContent?>(null) }
    var broadcastTourSheetOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refreshTourSharing() }

    // Keyed on the two booleans rather than the whole sharing object, so the effect restarts only
    // when one of them changes. Example: isShared goes from false to true while showInviteOnMap is
    // true and no invite is cached, so shareInvite is called once and its result is stored.
    LaunchedEffect(sharing?.isShared, sharing?.showInviteOnMap) {
        val tourSharing = sharing ?: return@LaunchedEffect
        if (!tourSharing.isShared || !tourSharing.showInviteOnMap) return@LaunchedEffect
        // Skipping when an invite is already cached stops a second request when the broadcast
        // switch has already created one.
        if (createdInvite != null) return@LaunchedEffect
        viewModel.shareInvite { invite -> createdInvite = invite }
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, so clearMessage runs
    // only after it has gone. If message changes first, the effect is cancelled and restarts with
    // the new value.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // The sheet receives shareCodePrompt, which may be null while an invite is pending; onRefresh
    // asks for a new invite and stores it both as the cache and as the shown prompt.
    if (broadcastTourSheetOpen) {
        BroadcastTourSheet(
            content = shareCodePrompt,
            onDismiss = { broadcastTourSheetOpen = false },
            onRefresh = {
                viewModel.shareInvite { invite ->
                    createdInvite = invite
                    shareCodePrompt = invite
                }
            },
        )
    }

    if (showNavAppSheet) {
        // askPackage is true for every value other than the two known package names, null
        // included, so "ask" is checked whenever no known app is stored. Example:
        // preferredNavPackage = null gives askPackage true and the other two choices false. Each
        // choice stores its value and closes the sheet.
        AaSheet(
            title = stringResource(R.string.settings_nav_app),
            onDismiss = { showNavAppSheet = false },
            content = {
                val askPackage = preferredNavPackage != "com.google.android.apps.maps" &&
                    preferredNavPackage != "com.waze"
                NavAppChoice(stringResource(R.string.settings_nav_app_ask), askPackage) {
                    // Storing null clears the preference, and null is one of the values the "ask"
                    // choice matches.
                    viewModel.setPreferredNavPackage(null)
                    showNavAppSheet = false
                }
                NavAppChoice(
                    stringResource(R.string.map_nav_google_maps),
                    preferredNavPackage == "com.google.android.apps.maps",
                ) {
                    viewModel.setPreferredNavPackage("com.google.android.apps.maps")
                    showNavAppSheet = false
                }
                NavAppChoice(
                    stringResource(R.string.map_nav_waze),
                    preferredNavPackage == "com.waze",
                ) {
                    viewModel.setPreferredNavPackage("com.waze")
                    showNavAppSheet = false
                }
            },
        )
    }

    // enabled is false while host controls are locked. The row that opens this sheet is also
    // disabled then, so the sheet can only be open while locked if it was opened before the lock
    // came on.
    if (showPlaybackSpeedSheet) {
        PlaybackSpeedSheet(
            current = playbackSpeed,
            onSelect = viewModel::setPlaybackSpeed,
            onDismiss = { showPlaybackSpeedSheet = false },
            enabled = !hostControlsLocked,
        )
    }

    // Content insets are zero, so only the Scaffold's own padding (the top bar) offsets the body.
    Scaffold(
        snackbarHost = {},
        topBar = {
            AppChromeTopBar(
                title = stringResource(R.string.settings_tour_title),
                subtitle = stringResource(R.string.settings_tour_subtitle),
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
            // return@Scaffold leaves the content lambda, so nothing below is composed until
            // initialReady turns true.
            BrandScreenLoading(Modifier.padding(padding))
            return@Scaffold
        }

        // The Box lets the snackbar host, composed after the Column, overlay the scrolling content
        // at the top centre.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                TourSettingsSectionRule()

                // The stop-bar switch and its divider appear only once stopBar state is loaded.
                stopBar?.let { ui ->
                    TourSettingSwitchRow(
                        title = stringResource(R.string.settings_stop_bar_title),
                        subtitle = stringResource(R.string.settings_stop_bar_hint),
                        checked = ui.showStopAdvanceBar,
                        onCheckedChange = { viewModel.setShowStopAdvanceBar(it) },
                    )
                    TourSettingsDivider()
                }

                sharing?.let { ui ->
                    if (ui.showInviteOnMap) {
                        TourSettingSwitchRow(
                            title = stringResource(R.string.settings_broadcast_title),
                            subtitle = stringResource(R.string.settings_broadcast_subtitle),
                            checked = ui.isShared,
                            onCheckedChange = { enabled ->
                                if (enabled) {
                                    // Switching on does not call setTourSharingEnabled(true) here;
                                    // it only asks for an invite and caches it. The switch's
                                    // checked state comes from the view model's sharing flow.
                                    viewModel.shareInvite { invite ->
                                        createdInvite = invite
                                    }
                                } else {
                                    // Clearing the cache before disabling means a later re-enable
                                    // fetches a new invite, and the effect above no longer skips
                                    // on a stale one.
                                    createdInvite = null
                                    viewModel.setTourSharingEnabled(false)
                                }
                            },
                        )
                        if (ui.isShared) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .testTag("tour_settings_broadcast_code")
                                    .clickable {
                                        // The sheet opens at once. With a cached invite the prompt
                                        // shows it straight away; otherwise the prompt is set to
                                        // null and both holders are filled when the shareInvite
                                        // callback runs.
                                        broadcastTourSheetOpen = true
                                        val invite = createdInvite
                                        if (invite != null) {
                                            shareCodePrompt = invite
                                        } else {
                                            shareCodePrompt = null
                                            viewModel.shareInvite { created ->
                                                createdInvite = created
                                                shareCodePrompt = created
                                            }
                                        }
                                    }
                                    .padding(start = 16.dp, end = 12.dp, bottom = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(0.dp),
                            ) {
                                Text(
                                    text = stringResource(R.string.settings_share_code),
                                    color = BrandColors.onCreamMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Icon(
                                    imageVector = Icons.Default.Sensors,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(17.dp)
                                        .offset(x = (-2).dp),
                                    tint = BrandColors.goldDeep,
                                )
                                // The code is the part of shareUrl after the last '/' with any
                                // query removed. Example: "a/b/AB12CD?x=1" gives "AB12CD?x=1" and
                                // then "AB12CD". A URL without '/' is kept whole, and a missing
                                // invite gives an empty string, which shows as an ellipsis.
                                val code = createdInvite?.shareUrl?.substringAfterLast('/')?.substringBefore('?').orEmpty()
                                Text(
                                    text = code.ifBlank { "…" },
                                    modifier = Modifier.offset(x = (-3).dp),
                                    color = BrandColors.navy,
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        letterSpacing = 1.2.sp,
                                        fontSize = 15.sp,
                                    ),
                                )
                                // The weighted spacer takes the leftover width, so the chevron
                                // sits at the end of the row.
                                Spacer(modifier = Modifier.weight(1f))
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    contentDescription = null,
                                    tint = BrandColors.goldDeep,
                                )
                            }
                        }
                        TourSettingsDivider()
                    }
                }

                // The location-sharing switch is always shown, whether or not sharing or stopBar
                // state has loaded.
                TourSettingSwitchRow(
                    title = stringResource(R.string.settings_share_location_title),
                    subtitle = stringResource(R.string.settings_share_location_subtitle),
                    checked = sharingMine,
                    onCheckedChange = { viewModel.setShareMyTourLocation(it) },
                )
                TourSettingsDivider()

                // This row uses the same stopBar null check as the stop-bar switch, so it stays
                // hidden until that state loads.
                if (stopBar != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showNavAppSheet = true }
                            .padding(horizontal = 16.dp, vertical = 17.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = stringResource(R.string.settings_nav_app),
                            color = BrandColors.navy,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.weight(1f))
                        // The label follows the sheet's matching: any value other than the two
                        // package names, null included, shows the "ask" text.
                        Text(
                            text = when (preferredNavPackage) {
                                "com.google.android.apps.maps" -> stringResource(R.string.map_nav_google_maps)
                                "com.waze" -> stringResource(R.string.map_nav_waze)
                                else -> stringResource(R.string.settings_nav_app_ask)
                            },
                            color = BrandColors.goldInk,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            tint = BrandColors.goldDeep,
                        )
                    }
                    TourSettingsDivider()
                }

                // While hostControlsLocked is true the row ignores taps and its title turns muted,
                // but the current speed is still shown.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !hostControlsLocked) { showPlaybackSpeedSheet = true }
                        .padding(horizontal = 16.dp, vertical = 17.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = stringResource(R.string.settings_playback_speed),
                        color = if (hostControlsLocked) BrandColors.onCreamMuted else BrandColors.navy,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = formatPlaybackSpeed(playbackSpeed),
                        color = BrandColors.goldInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = BrandColors.goldDeep,
                    )
                }
                // Bottom spacing so the last row is not flush with the end of the scroll area.
                Spacer(Modifier.height(20.dp))
            }
            // Composed after the Column, so it is drawn above the settings and stays fixed at the
            // top while they scroll.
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
 * Heading above the settings, padded on start, top and end to line up with the 16dp row insets.
 */
@Composable
private fun TourSettingsSectionRule() {
    BrandSectionRule(
        title = stringResource(R.string.settings_on_this_tour),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
    )
}

/**
 * The switch alone handles taps; the row itself is not clickable, so tapping the title or subtitle
 * does not toggle it.
 */
@Composable
private fun TourSettingSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted text column fills the space left beside the switch, so a long subtitle
        // wraps instead of pushing the switch off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = BrandColors.navy,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = subtitle,
                color = BrandColors.onCreamMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The 2dp top padding, together with Alignment.Top on the row, lines the switch up with
        // the title rather than centring it on both lines of text.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = brandSwitchColors(),
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * The whole row is the tap target; the weighted label keeps the check mark at the end, and the
 * mark is drawn only for the selected choice.
 */
@Composable
private fun NavAppChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = BrandColors.navy,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (selected) {
            Icon(Icons.Default.Check, contentDescription = null, tint = BrandColors.goldDeep)
        }
    }
}

/**
 * Divider inset by 16dp to match the row padding, drawn in navy at 9% opacity.
 */
@Composable
private fun TourSettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = BrandColors.navy.copy(alpha = 0.09f),
    )
}
