/*
 * Shows a scrolling tips sheet for one section of the app, and maps each section to the preference
 * key that records whether its tips were already shown. SectionTipsSheet takes a TipsPlace and
 * gets its text and icons from tipsCopy. It renders an intro and then two labelled groups of
 * lines, built by TipsGroupLabel and TipLine. The sheet's own dismiss and its single button both
 * call the same onDismiss. screenIsInteractive stands apart: it reports the screen as interactive
 * unless the power manager says it is off.
 */
package com.lanvotia.anyaudioguide.ui.components

import android.content.Context
import android.os.PowerManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/** The preference key that records whether the tips for this place were already shown. */
fun TipsPlace.seenKey(): Preferences.Key<String> = when (this) {
    // The when has no else branch, so it compiles only while it covers every TipsPlace value. A
    // new place therefore needs both a key here and a case in tipsCopy.
    TipsPlace.Interview -> AppSettingsRepository.KEY_TIPS_INTERVIEW_SEEN
    TipsPlace.EditTour -> AppSettingsRepository.KEY_TIPS_EDIT_TOUR_SEEN
    TipsPlace.Guide -> AppSettingsRepository.KEY_TIPS_GUIDE_SEEN
    TipsPlace.Map -> AppSettingsRepository.KEY_TIPS_MAP_SEEN
    TipsPlace.Settings -> AppSettingsRepository.KEY_TIPS_SETTINGS_SEEN
}

/** True unless the power manager reports the screen as off; no power manager counts as interactive. */
fun Context.screenIsInteractive(): Boolean =
    (getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive != false

/**
 * The sheet reads and writes no preferences, and its button and outside dismissal both go through
 * onDismiss. Marking the place as seen is left to whoever handles that callback.
 */
@Composable
fun SectionTipsSheet(place: TipsPlace, onDismiss: () -> Unit) {
    // Resolved again on each recomposition, which costs little because tipsCopy only builds small
    // lists of resource ids.
    val copy = tipsCopy(place)
    AaSheet(
        title = stringResource(R.string.tips_title),
        onDismiss = onDismiss,
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The intro comes before both groups and has no label of its own.
                Text(
                    text = stringResource(copy.intro),
                    style = MaterialTheme.typography.bodyMedium,
                    color = BrandColors.navy,
                )
                TipsGroupLabel(stringResource(R.string.tips_walkthrough))
                // Lines render in list order, so the order inside each TipsCopy list is the order
                // the user reads.
                copy.walkthrough.forEach { TipLine(it.icon, stringResource(it.textRes)) }
                TipsGroupLabel(stringResource(R.string.tips_worth_knowing))
                copy.worth.forEach { TipLine(it.icon, stringResource(it.textRes)) }
            }
        },
        actions = { AaDialogPrimary(label = stringResource(R.string.coach_got_it), onClick = onDismiss, fillAlone = true) },
    )
}

/**
 * The 6dp top padding adds to the column's 10dp spacing, which sets each group apart from the
 * lines above it.
 */
@Composable
private fun TipsGroupLabel(text: String) = Text(
    text = text,
    style = MaterialTheme.typography.labelLarge,
    fontWeight = FontWeight.Medium,
    color = BrandColors.goldDeep,
    modifier = Modifier.padding(top = 6.dp),
)

/**
 * Top alignment keeps the icon beside the first line of text when a long tip wraps.
 */
@Composable
private fun TipLine(icon: ImageVector, text: String) = Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
) {
    // A null content description leaves the icon out of accessibility, since the text beside it
    // carries the meaning.
    Icon(icon, contentDescription = null, tint = BrandColors.goldDeep, modifier = Modifier.size(18.dp))
    Text(text, style = MaterialTheme.typography.bodyMedium, color = BrandColors.navy)
}

/** Per-place dialog copy. */
@Composable
private fun tipsCopy(place: TipsPlace): TipsCopy {
    // Most lines use this icon; only the line for the sound-info button uses the speaker icon.
    val tap = Icons.Outlined.HelpOutline
    val info = Icons.AutoMirrored.Filled.VolumeUp // the inline sound-info button
    return when (place) {
        // Interview has three walkthrough lines, the last being the shared sound-button tip, and
        // three worth-knowing lines.
        TipsPlace.Interview -> TipsCopy(
            intro = R.string.tips_interview_intro,
            walkthrough = listOf(
                TipLineRes(tap, R.string.tips_interview_w1),
                TipLineRes(tap, R.string.tips_interview_w2),
                TipLineRes(info, R.string.tips_sound_button),
            ),
            worth = listOf(
                TipLineRes(tap, R.string.tips_interview_k1),
                TipLineRes(tap, R.string.tips_interview_k2),
                TipLineRes(tap, R.string.tips_interview_k3),
            ),
        )
        // EditTour is the only place with a single worth-knowing line, and it has no sound-button
        // tip.
        TipsPlace.EditTour -> TipsCopy(
            intro = R.string.tips_edit_intro,
            walkthrough = listOf(
                TipLineRes(tap, R.string.tips_edit_w1),
                TipLineRes(tap, R.string.tips_edit_w2),
                TipLineRes(tap, R.string.tips_edit_w3),
            ),
            worth = listOf(TipLineRes(tap, R.string.tips_edit_k1)),
        )
        // Guide has the longest walkthrough, with four lines: three of its own and then the
        // sound-button tip it shares with Interview.
        TipsPlace.Guide -> TipsCopy(
            intro = R.string.tips_guide_intro,
            walkthrough = listOf(
                TipLineRes(tap, R.string.tips_guide_w1),
                TipLineRes(tap, R.string.tips_guide_w2),
                TipLineRes(tap, R.string.tips_guide_w3),
                TipLineRes(info, R.string.tips_sound_button),
            ),
            worth = listOf(
                TipLineRes(tap, R.string.tips_guide_k1),
                TipLineRes(tap, R.string.tips_guide_k2),
                TipLineRes(tap, R.string.tips_guide_k3),
            ),
        )
        // Map has three walkthrough lines and two worth-knowing lines, all using the help icon.
        TipsPlace.Map -> TipsCopy(
            intro = R.string.tips_map_intro,
            walkthrough = listOf(
                TipLineRes(tap, R.string.tips_map_w1),
                TipLineRes(tap, R.string.tips_map_w2),
                TipLineRes(tap, R.string.tips_map_w3),
            ),
            worth = listOf(
                TipLineRes(tap, R.string.tips_map_k1),
                TipLineRes(tap, R.string.tips_map_k2),
            ),
        )
        // Settings has the same three-and-two layout as Map, with no sound-button tip.
        TipsPlace.Settings -> TipsCopy(
            intro = R.string.tips_settings_intro,
            walkthrough = listOf(
                TipLineRes(tap, R.string.tips_settings_w1),
                TipLineRes(tap, R.string.tips_settings_w2),
                TipLineRes(tap, R.string.tips_settings_w3),
            ),
            worth = listOf(
                TipLineRes(tap, R.string.tips_settings_k1),
                TipLineRes(tap, R.string.tips_settings_k2),
            ),
        )
    }
}
