package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.ui.components.AppChromeSubTop
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.CreateTourPhase
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

private fun setTipsPlace(tipsPlace: MutableState<TipsPlace>, place: TipsPlace) {
    tipsPlace.value = place
}

@Composable
fun CreateTourScreenBody(
    entryEditorOpen: MutableState<Boolean>,
    topTitle: String,
    isEditReview: Boolean,
    subHighlight: String,
    subSubtitle: String,
    viewModel: CreateTourViewModel,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    phase: State<CreateTourPhase>,
    guideSoundMode: State<GuideSoundMode>,
    tipsPlace: MutableState<TipsPlace>,
    showTips: MutableState<Boolean>,
) {
      // ── Top chrome ──
    if (!isEntryEditorOpen(entryEditorOpen)) Column {
        AppChromeTopBar(
            title = topTitle,
            overline = if (isEditReview) {
                // Only edit review gets an overline; null leaves it out.
                stringResource(R.string.create_tour_sub_edit_review)
            } else {
                null
            },
            navigationIcon = { BackButton(viewModel, onBack) },
            actions = {
                TopBarActions(
                    onOpenSettings = onOpenSettings,
                    phase = phase,
                    guideSoundMode = guideSoundMode,
                    entryEditorOpen = entryEditorOpen,
                    tipsPlace = tipsPlace,
                    showTips = showTips,
                    isEditReview = isEditReview,
                    viewModel = viewModel,
                )
            },
        )
        // Edit review has no sub-header.
        if (!isEditReview) {
            AppChromeSubTop(
                highlight = subHighlight,
                titleRest = "",
                subtitle = subSubtitle,
            )
        }
    }
  }

@Composable
private fun BackButton(viewModel: CreateTourViewModel, onBack: () -> Unit) {
    // Keyed on both arguments so a new view model or back callback replaces the captured lambda
    // instead of calling a stale one.
    val onClick = remember(viewModel, onBack) { { abandonAndBack(viewModel, onBack) } }
    IconButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back))
    }
}

/**
 * Both view model calls run before onBack(), so navigation happens only after the unanswered
 * create is abandoned and the interview is cancelled.
 */
private fun abandonAndBack(viewModel: CreateTourViewModel, onBack: () -> Unit) {
    viewModel.abandonUnansweredCreate()
    viewModel.cancelInterview()
    onBack()
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.TopBarActions(
    onOpenSettings: () -> Unit,
    phase: State<CreateTourPhase>,
    guideSoundMode: State<GuideSoundMode>,
    entryEditorOpen: MutableState<Boolean>,
    tipsPlace: MutableState<TipsPlace>,
    showTips: MutableState<Boolean>,
    isEditReview: Boolean,
    viewModel: CreateTourViewModel,
) {
    // Help shows during the interview, or in edit review while the entry editor is closed.
    if (createTourScreenPhase(phase) == CreateTourPhase.Interview ||
        (isEditReview && !isEntryEditorOpen(entryEditorOpen))
    ) {
        // The lambda writes through the state holders and reads nothing at creation; isEditReview
        // is the key because it picks which tips place is set.
        val onClick = remember(isEditReview) { { showTipsForTour(isEditReview, tipsPlace, showTips) } }
        IconButton(onClick = onClick) {
            Icon(Icons.AutoMirrored.Filled.Help, stringResource(R.string.create_tips_cd))
        }
    }
    // Sound and settings buttons appear only in the interview phase, never in edit review outside
    // it.
    if (createTourScreenPhase(phase) == CreateTourPhase.Interview) {
        val onMute = remember(viewModel) { { cycleSound(viewModel) } }
        // The tag lets UI tests find the sound button, so keep it unchanged.
        IconButton(onClick = onMute, modifier = Modifier.testTag("create_tour_mute")) {
            SoundIcon(guideSoundMode)
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Filled.Settings, stringResource(R.string.cd_settings))
        }
    }
}

private fun showTipsForTour(isEditReview: Boolean, tipsPlace: MutableState<TipsPlace>, showTips: MutableState<Boolean>) {
    // The place is set before showTips turns true, so the tips open at the right place.
    setTipsPlace(tipsPlace, if (isEditReview) TipsPlace.EditTour else TipsPlace.Interview)
    setShowTips(showTips, true)
}

private fun cycleSound(viewModel: CreateTourViewModel) {
    viewModel.cycleGuideSoundMode()
}

@Composable
private fun SoundIcon(guideSoundMode: State<GuideSoundMode>) {
    // Both when blocks are expressions and must cover every mode, so a new GuideSoundMode needs an
    // icon and a description here.
    val mode = guideSoundModeOf(guideSoundMode)
    val icon =
        when (mode) {
            GuideSoundMode.Silent -> Icons.AutoMirrored.Filled.VolumeMute
            GuideSoundMode.Cues -> Icons.AutoMirrored.Filled.VolumeDown
            GuideSoundMode.Full -> Icons.AutoMirrored.Filled.VolumeUp
        }
    val desc = when (mode) {
        GuideSoundMode.Silent -> stringResource(R.string.guide_cd_sound_silent)
        GuideSoundMode.Cues -> stringResource(R.string.guide_cd_sound_cues)
        GuideSoundMode.Full -> stringResource(R.string.guide_cd_sound_full)
    }
    Icon(icon, desc, tint = BrandColors.gold)
}
