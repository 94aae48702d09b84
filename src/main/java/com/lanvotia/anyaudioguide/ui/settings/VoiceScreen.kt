/*
 * Renders the voice-picker settings screen entirely from StateFlows exposed by SettingsViewModel.
 * Effects refresh the voice catalog and pack statuses whenever the guide language changes, refresh
 * tour sharing once, and pass one-shot messages to a snackbar before clearing them. Until both
 * readiness flags are true, only a loading view is shown. After that, a scrollable list of voice
 * rows lets the user pick a voice through setTtsVoice, unless host controls are locked or the
 * option is preview-only. A footer button pinned below the list previews the currently selected
 * voice, and it shows a spinner while a preview or a selection is in progress.
 */
package com.lanvotia.anyaudioguide.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.components.BrandSecondaryButton
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

/**
 * onBack is invoked only by the top bar's back arrow, and the view model comes from hiltViewModel
 * unless a caller passes one in.
 */
@Composable
fun VoiceScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background; each delegated val recomposes
    // the screen when its flow emits.
    val guideLanguage by viewModel.guideLanguage.collectAsStateWithLifecycle()
    val hostControlsLocked by viewModel.hostControlsLocked.collectAsStateWithLifecycle()
    val ttsVoice by viewModel.ttsVoice.collectAsStateWithLifecycle()
    val voiceOptions by viewModel.voiceOptions.collectAsStateWithLifecycle()
    val voicePackStatuses by viewModel.voicePackStatuses.collectAsStateWithLifecycle()
    val voicePreviewBusy by viewModel.voicePreviewBusy.collectAsStateWithLifecycle()
    val voiceSelectionBusy by viewModel.voiceSelectionBusy.collectAsStateWithLifecycle()
    val canAccessDebugSettings by viewModel.canAccessDebugSettings.collectAsStateWithLifecycle()
    val initialReady by viewModel.initialReady.collectAsStateWithLifecycle()
    val voiceCatalogReady by viewModel.voiceCatalogReady.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // The snackbar state is remembered across recompositions and shared by the message effect
    // below and the overlaid host at the end of the content.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on guideLanguage, this effect runs on first composition and again after every language
    // change, cancelling the previous run; the catalog refresh is called before the pack-status
    // refresh.
    LaunchedEffect(guideLanguage) {
        viewModel.refreshVoiceCatalog()
        viewModel.refreshVoicePackStatuses()
    }
    // A Unit key makes this run once each time the screen enters composition, never on plain
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshTourSharing()
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, so clearMessage is
    // called only after it has gone; if message changes first, the effect restarts and the pending
    // call is cancelled, and clearMessage is not reached for the old text. A null message does
    // nothing.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // Zero contentWindowInsets means the padding passed to the content holds only the space taken
    // by the top bar, with no system-bar insets added.
    Scaffold(
        topBar = {
            AppChromeTopBar(
                title = stringResource(R.string.settings_voice_title),
                subtitle = stringResource(R.string.settings_voice_subtitle),
                showColumnMark = false,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow has a null contentDescription, so screen readers get no
                        // label for it.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        // The snackbar is shown by the host overlaid in the content instead.
        snackbarHost = {},
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        if (!initialReady || !voiceCatalogReady) {
            // While either flag is false, only the loading view is composed, and return@Scaffold
            // leaves the content lambda so nothing after it is built.
            BrandScreenLoading(modifier = Modifier.padding(padding))
            return@Scaffold
        }
        // The Box lets the snackbar host be drawn over the column instead of pushing it down.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // The outer column splits the content into a weighted, scrolling list and a fixed
            // footer; weight(1f) gives the list all the height left after the divider and button,
            // which keeps the button on screen at any list length.
            Column(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // When host controls are locked, a notice and divider are shown above the list
                    // to explain why the rows do not respond.
                    if (hostControlsLocked) {
                        Text(
                            text = stringResource(R.string.settings_voice_locked_subtitle),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color = BrandColors.onCreamMuted,
                            fontFamily = jost,
                            fontWeight = FontWeight.Light,
                            fontSize = 12.5.sp,
                            lineHeight = 18.sp
                        )
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = BrandColors.navy.copy(alpha = 0.09f)
                        )
                    }
                    // One row is drawn per option in the order the catalog provides, and its pack
                    // status is looked up by option id; a missing entry gives null.
                    voiceOptions.forEachIndexed { index, option ->
                        val optionStatus = voicePackStatuses[option.id]
                        // ttsVoice can be null, as the preview button's null check shows, and in
                        // that case no row is marked selected.
                        val isSelectedVoice = ttsVoice == option.id
                        // Padding comes last in the chain, so the tinted background and the click
                        // area cover the padded space. Preview-only rows are always dimmed to
                        // 0.55, and locked rows are dimmed except the selected one: with locks on,
                        // the selected row stays at alpha 1 but is not clickable. Passing the bare
                        // Modifier adds no click handling or click semantics.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (isSelectedVoice) BrandColors.gold.copy(alpha = 0.14f) else BrandColors.cream)
                                .alpha(if ((hostControlsLocked && !isSelectedVoice) || option.previewOnly) 0.55f else 1f)
                                .then(
                                    if (hostControlsLocked || option.previewOnly) Modifier
                                    else Modifier.clickable { viewModel.setTtsVoice(option.id) }
                                )
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        ) {
                            // The weighted text column takes all width left over after the fixed
                            // 22dp selection indicator at the end of the row.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            text = option.label,
                                            color = BrandColors.navy,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.Normal,
                                            fontFamily = jost
                                        )
                                        // Recommended options get a small star with a spoken
                                        // description so the mark is not conveyed by color alone.
                                        if (option.recommended) {
                                            Icon(
                                                imageVector = Icons.Filled.Star,
                                                contentDescription = stringResource(R.string.tts_voice_recommended),
                                                modifier = Modifier
                                                    .padding(start = 6.dp)
                                                    .size(14.dp),
                                                tint = BrandColors.goldDeep
                                            )
                                        }
                                    }
                                    // The blurb falls back in order: the string resource when
                                    // blurbRes is set, then the blurb text, then the label, so a
                                    // non-null string is always shown.
                                    val blurb = option.blurbRes?.let { stringResource(it) }
                                        ?: option.blurb
                                        ?: option.label
                                    // Only the option whose id is exactly "onyx" gets the default
                                    // suffix; every other option appends an empty string, which
                                    // leaves the blurb unchanged.
                                    val defaultSuffix = if (option.id == "onyx") {
                                        stringResource(R.string.tts_voice_default_suffix)
                                    } else {
                                        ""
                                    }
                                    Text(
                                        text = buildString {
                                            append(blurb)
                                            append(defaultSuffix)
                                        },
                                        color = BrandColors.onCreamMuted,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Light,
                                        fontFamily = jost,
                                        lineHeight = 18.sp
                                    )
                                    // The first matching case wins: preview-only, then any
                                    // provider other than "openai", then a status with a positive
                                    // expectedCount, then not downloaded. For example, an "openai"
                                    // option with presentCount 12 and expectedCount 40 that is
                                    // still downloading shows the counts 12 and 40 with its
                                    // formatted byte size.
                                    Text(
                                        text = when {
                                            option.previewOnly -> stringResource(R.string.settings_voice_admin_preview_only)
                                            option.provider != "openai" -> stringResource(R.string.settings_voice_live_provider)
                                            // A status with expectedCount 0 falls through to the
                                            // not-downloaded text; a pack reads as complete only
                                            // when isComplete is true and no download is running.
                                            optionStatus != null && optionStatus.expectedCount > 0 -> {
                                                if (optionStatus.isComplete && !optionStatus.downloading) {
                                                    stringResource(
                                                        R.string.settings_voice_pack_complete,
                                                        formatByteSize(optionStatus.presentBytes)
                                                    )
                                                } else {
                                                    stringResource(
                                                        R.string.settings_voice_pack_status,
                                                        optionStatus.presentCount,
                                                        optionStatus.expectedCount,
                                                        formatByteSize(optionStatus.presentBytes)
                                                    )
                                                }
                                            }
                                            else -> stringResource(R.string.settings_voice_pack_not_downloaded)
                                        },
                                        color = BrandColors.onCreamMuted,
                                        fontSize = 11.5.sp,
                                        fontWeight = FontWeight.Light,
                                        fontFamily = jost,
                                        lineHeight = 16.sp,
                                        modifier = Modifier.padding(top = 3.dp)
                                    )
                                    // This debug-only line needs a non-blank model and reads
                                    // provider · model, with the language codes appended after a
                                    // further separator when there are any: with languages en and
                                    // de, it ends in " · en, de".
                                    if (canAccessDebugSettings && !option.model.isNullOrBlank()) {
                                        Text(
                                            text = buildString {
                                                append(option.provider)
                                                append(" · ")
                                                append(option.model)
                                                if (option.languages.isNotEmpty()) {
                                                    append(" · ")
                                                    append(option.languages.joinToString(", "))
                                                }
                                            },
                                            color = BrandColors.onCreamMuted,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Light,
                                            fontFamily = jost,
                                            lineHeight = 15.sp,
                                            modifier = Modifier.padding(top = 2.dp)
                                        )
                                    }
                                }
                                // The selection indicator is a 22dp circle whose border thickens
                                // to 2dp in goldDeep when selected, with an 11dp gold dot drawn
                                // inside it.
                                Box(
                                    modifier = Modifier
                                        .size(22.dp)
                                        .border(
                                            width = if (isSelectedVoice) 2.dp else 1.dp,
                                            color = if (isSelectedVoice) BrandColors.goldDeep else BrandColors.navy.copy(alpha = 0.28f),
                                            shape = CircleShape
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (isSelectedVoice) {
                                        Box(
                                            modifier = Modifier
                                                .size(11.dp)
                                                .background(BrandColors.gold, CircleShape)
                                        )
                                    }
                                }
                            }
                            // Comparing with == true makes null statuses count as not downloading,
                            // and it lets the local optionStatus be smart-cast to non-null inside
                            // this block.
                            if (optionStatus?.downloading == true) {
                                Text(
                                    text = stringResource(R.string.settings_voice_pack_downloading),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(top = 6.dp),
                                    color = BrandColors.onCreamMuted
                                )
                                // Copying downloadFraction into a local val lets the null check
                                // smart-cast it for the progress lambda. A known fraction draws a
                                // determinate bar, and a null fraction falls back to an
                                // indeterminate animated bar.
                                val fraction = optionStatus.downloadFraction
                                if (fraction != null) {
                                    LinearProgressIndicator(
                                        progress = { fraction },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(top = 4.dp),
                                        color = BrandColors.goldDeep,
                                        trackColor = BrandColors.navy.copy(alpha = 0.15f)
                                    )
                                } else {
                                    LinearProgressIndicator(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(top = 4.dp),
                                        color = BrandColors.goldDeep,
                                        trackColor = BrandColors.navy.copy(alpha = 0.15f)
                                    )
                                }
                            }
                        }
                        // Dividers go only between rows, so with three options only indices 0 and
                        // 1 get one.
                        if (index < voiceOptions.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                color = BrandColors.navy.copy(alpha = 0.09f)
                            )
                        }
                    }
                    // Bottom spacing keeps the last row clear of the footer divider when the list
                    // is scrolled to the end.
                    Spacer(Modifier.height(14.dp))
                }

                HorizontalDivider(
                    color = BrandColors.gold.copy(alpha = 0.5f)
                )

                // A busy preview or a busy selection both disable the button and swap the play
                // icon for a spinner, but only a busy preview changes the label, so during a
                // selection alone the normal label stays next to the spinner.
                val previewBusyOrLoading = voicePreviewBusy || voiceSelectionBusy
                // With no selected voice, let skips the call and a tap does nothing; otherwise the
                // selected id is passed to previewTtsVoice.
                BrandSecondaryButton(
                    onClick = { ttsVoice?.let(viewModel::previewTtsVoice) },
                    modifier = Modifier
                        .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 14.dp),
                    enabled = !previewBusyOrLoading
                ) {
                    if (previewBusyOrLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = BrandColors.navy
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    // The fixed 8dp spacer separates the leading icon or spinner from the label.
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = if (voicePreviewBusy) stringResource(R.string.settings_voice_preview_busy)
                        else stringResource(R.string.settings_voice_preview)
                    )
                }
            }

            // Because it is drawn after the column inside the Box, the snackbar host sits on top
            // of the list, centered 8dp below the top bar.
            AppChromeSnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
            )
        }
    }
}
