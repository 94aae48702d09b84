/*
 * Renders a profile screen that lists the people the viewer has blocked and the people banned from
 * the viewer's tours, each row with a button to undo it. SafetyListScreen collects five flows from
 * SafetyListViewModel (blocked users, trip bans, loading, error and actionBusy) and keeps one
 * local value: the blocked user waiting for confirmation. Unblocking goes through a confirmation
 * dialog before viewModel.unblock runs, while unbanning calls viewModel.unban straight from the
 * row. Private helpers draw the headings, the bordered card, the dashed empty box, the dividers
 * and the person row, and two pure functions build the row's initial and its date label.
 */
package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandSectionRule
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Blocked members + banned-from-tour tables. */
@Composable
fun SafetyListScreen(
    onBack: () -> Unit,
    viewModel: SafetyListViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so the lists
    // keep their last values until it resumes.
    val blocked by viewModel.blockedUsers.collectAsStateWithLifecycle()
    val bans by viewModel.tripBans.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val actionBusy by viewModel.actionBusy.collectAsStateWithLifecycle()
    // A non-null value means the unblock dialog is open. This uses plain remember, so the value is
    // lost if the activity is recreated.
    var pendingUnblock by remember { mutableStateOf<UserSafetyRepository.BlockedUser?>(null) }

    // The dialog is composed whenever a user is pending. Any path that sets the value back to null
    // closes it on the next recomposition.
    pendingUnblock?.let { user ->
        val name =
            user.displayName?.takeIf { it.isNotBlank() }
                ?: stringResource(R.string.profile_safety_user_fallback, user.userId)
        // The lambda passed as the third argument also clears pendingUnblock, so closing the
        // dialog that way leaves nothing pending.
        AaDialog(
            stringResource(R.string.profile_safety_unblock_title, name),
            stringResource(R.string.profile_safety_unblock_body),
            { pendingUnblock = null },
            false,
        ) {
            AaDialogSecondary(
                label = stringResource(R.string.user_safety_cancel),
                onClick = { pendingUnblock = null },
            )
            // The dialog is closed right after unblock is requested, without waiting for the
            // result. The list changes only when the view model's blockedUsers flow emits again.
            AaDialogPrimary(
                label = stringResource(R.string.profile_safety_unblock),
                onClick = {
                    viewModel.unblock(user.userId)
                    pendingUnblock = null
                },
            )
        }
    }

    val cream = BrandColors.cream
    Scaffold(
        containerColor = cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            AppChromeTopBar(
                title = stringResource(R.string.profile_safety_title),
                subtitle = stringResource(R.string.profile_safety_row_subtitle),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { innerPadding ->
        when {
            // The full-screen loader shows only on a first load with both lists empty. During a
            // refresh with, say, two blocked rows already shown, loading is true but the lists
            // stay visible.
            loading && blocked.isEmpty() && bans.isEmpty() -> {
                BrandScreenLoading(modifier = Modifier.padding(innerPadding))
            }
            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An error is shown above both sections and does not hide rows that have
                    // already loaded.
                    error?.let { msg ->
                        Text(
                            msg,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                    }

                    SafetySectionRule(
                        stringResource(R.string.profile_safety_blocked_heading),
                    )
                    Text(
                        stringResource(R.string.profile_safety_blocked_hint),
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Light),
                        color = BrandColors.onCreamMuted,
                        modifier = Modifier.padding(start = 2.dp, end = 2.dp, bottom = 10.dp),
                    )
                    // The empty card waits until loading ends, so an empty list is not called
                    // empty while data is still on its way.
                    if (blocked.isEmpty() && !loading) {
                        SafetyEmptyCard(stringResource(R.string.profile_safety_blocked_empty))
                    } else {
                        // While loading with no blocked rows, this branch draws nothing for the
                        // section, neither a card nor an empty message.
                        if (blocked.isNotEmpty()) {
                            SafetyIvoryCard {
                                // Dividers go only before rows after the first, so n rows get n −
                                // 1 dividers and none at the card's edges.
                                blocked.forEachIndexed { index, row ->
                                    if (index > 0) {
                                        SafetyRowDivider()
                                    }
                                    val name =
                                        row.displayName?.takeIf { it.isNotBlank() }
                                            ?: stringResource(
                                                R.string.profile_safety_user_fallback,
                                                row.userId,
                                            )
                                    // A timestamp that cannot be parsed gives null here, which
                                    // makes the subtitle null, and SafetyPersonRow then leaves the
                                    // second line out.
                                    val dateLabel = formatBlockedOn(row.createdAt)
                                    SafetyPersonRow(
                                        name = name,
                                        subtitle = dateLabel?.let {
                                            stringResource(R.string.profile_safety_blocked_on, it)
                                        },
                                        monogram = safetyMonogram(name),
                                        actionLabel = stringResource(R.string.profile_safety_unblock),
                                        actionEnabled = !actionBusy,
                                        onAction = { pendingUnblock = row },
                                    )
                                }
                            }
                        }
                    }

                    SafetySectionRule(
                        stringResource(R.string.profile_safety_banned_heading),
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    Text(
                        stringResource(R.string.profile_safety_banned_hint),
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Light),
                        color = BrandColors.onCreamMuted,
                        modifier = Modifier.padding(start = 2.dp, end = 2.dp, bottom = 10.dp),
                    )
                    // Same rule as the blocked section: the empty card appears only after loading
                    // ends, and while loading an empty list draws nothing.
                    if (bans.isEmpty() && !loading) {
                        SafetyEmptyCard(stringResource(R.string.profile_safety_banned_empty))
                    } else if (bans.isNotEmpty()) {
                        SafetyIvoryCard {
                            bans.forEachIndexed { index, row ->
                                if (index > 0) {
                                    SafetyRowDivider()
                                }
                                val name =
                                    row.displayName?.takeIf { it.isNotBlank() }
                                        ?: stringResource(
                                            R.string.profile_safety_user_fallback,
                                            row.userId,
                                        )
                                // A null or blank trip title falls back to a string built from the
                                // tripId, and that label then fills the "banned from" subtitle.
                                val tripLabel =
                                    row.tripTitle?.takeIf { it.isNotBlank() }
                                        ?: stringResource(R.string.profile_safety_tour_fallback, row.tripId)
                                SafetyPersonRow(
                                    name = name,
                                    subtitle = stringResource(
                                        R.string.profile_safety_banned_from,
                                        tripLabel,
                                    ),
                                    monogram = safetyMonogram(name),
                                    actionLabel = stringResource(R.string.profile_safety_unban),
                                    actionEnabled = !actionBusy,
                                    onAction = { viewModel.unban(row.tripId, row.userId) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SafetySectionRule(title: String, modifier: Modifier = Modifier) {
    // This padding is applied after the caller's modifier, so both add up. The banned heading
    // passes top = 12.dp, which gives it 24dp above its text, while the blocked heading gets 12dp.
    BrandSectionRule(
        title,
        modifier =
            modifier.padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 9.dp),
    )
}

@Composable
private fun SafetyIvoryCard(content: @Composable () -> Unit) {
    // Zero elevation plus a 1dp hairline border gives a flat card. Its 16dp corners match the
    // radius of the dashed empty box.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = SafetyCardShape,
        colors = CardDefaults.cardColors(
            containerColor = BrandColors.ivory,
            contentColor = BrandColors.ink,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, BrandColors.hairline),
    ) {
        content()
    }
}

@Composable
private fun SafetyEmptyCard(message: String) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    // drawBehind turns dp into pixels at draw time, so the dashes follow screen
                    // density: 7dp drawn, then a 5dp gap, starting at phase 0.
                    val strokeW = 1.dp.toPx()
                    val pathEffect =
                        PathEffect.dashPathEffect(
                            floatArrayOf(7.dp.toPx(), 5.dp.toPx()),
                            0f,
                        )
                    val r = 16.dp.toPx()
                    // drawBehind comes before padding in the chain, so the dashed outline covers
                    // the whole box, padding included. The stroke is centred on that edge, so half
                    // of its width falls outside the box.
                    drawRoundRect(
                        color = BrandColors.hairline,
                        cornerRadius = CornerRadius(r, r),
                        style =
                            Stroke(
                                width = strokeW,
                                pathEffect = pathEffect,
                            ),
                    )
                }
                .padding(horizontal = 16.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Light),
            color = BrandColors.onCreamMuted,
        )
    }
}

@Composable
private fun SafetyRowDivider() {
    // A 1dp filled Box acts as the divider, spanning the card's full width with no inset.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(BrandColors.hairline),
    )
}

@Composable
private fun SafetyPersonRow(
    name: String,
    subtitle: String?,
    monogram: String,
    actionLabel: String,
    actionEnabled: Boolean,
    onAction: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The monogram is clipped to a 38dp circle filled with the MonogramFill gradient.
        Box(
            modifier =
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(MonogramFill),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                monogram,
                style = MaterialTheme.typography.titleLarge.copy(
                    color = BrandColors.navy,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = cormorantGaramond,
                ),
            )
        }
        // weight(1f) gives the text column whatever width the circle and button leave. A long name
        // is cut with an ellipsis instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                style = MaterialTheme.typography.bodyLarge,
                color = BrandColors.navy,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank subtitle is skipped entirely, so the name stays centred on its own.
            // Inside the branch the compiler treats subtitle as a non-null String.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Light),
                    color = BrandColors.onCreamMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        // When actionEnabled is false, the label is shown in navy at 40% alpha.
        OutlinedButton(
            onClick = onAction,
            enabled = actionEnabled,
            shape = SafetyGhostShape,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            border = BorderStroke(1.dp, BrandColors.gold),
            colors =
                ButtonDefaults.outlinedButtonColors(
                    contentColor = BrandColors.navy,
                    disabledContentColor = BrandColors.navy.copy(alpha = 0.4f),
                ),
            modifier = Modifier.heightIn(min = 36.dp),
        ) {
            Text(
                actionLabel,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontSize = 13.sp,
                ),
            )
        }
    }
}

/**
 * The label is trimmed before searching it.
 */
private fun safetyMonogram(label: String): String {
    val trimmed = label.trim()
    // Takes the first letter or digit anywhere in the label, not just its first character. For
    // example, "  @anna" gives "A" and "!!!" gives "?".
    val firstAlnum = trimmed.firstOrNull() { it.isLetterOrDigit() }
    // Locale.ROOT keeps upper-casing independent of the device language, so for instance "i"
    // always becomes "I".
    return firstAlnum?.toString()?.uppercase(Locale.ROOT) ?: "?"
}

/** Parses an ISO instant, offset or local (UTC) timestamp; null when none fits. */
private fun formatBlockedOn(createdAt: String): String? {
    // A blank timestamp returns null at once, so no parse is attempted.
    if (createdAt.isBlank()) {
        return null
    }
    // Three parsers are tried in order, and the first success wins. A value ending in Z is read as
    // an instant, one with an offset such as +02:00 as an offset date-time, and one with no zone
    // as a local date-time taken as UTC. If all three fail, the function returns null.
    val instant =
        runCatching { Instant.parse(createdAt) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(createdAt).toInstant() }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(createdAt, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .toInstant(ZoneOffset.UTC)
            }.getOrNull()
            ?: return null
    // The calendar day is taken in UTC, not the device zone. Near midnight the label can therefore
    // show a day one off from the viewer's local date.
    val zone = ZoneOffset.UTC
    val date = instant.atZone(zone).toLocalDate()
    // "d MMM" gives the day without a leading zero and an abbreviated month name, with no year.
    // The month name comes from the app's formatting locale rather than the system default.
    return DateTimeFormatter.ofPattern("d MMM")
        .withLocale(AppLocaleController.formattingLocale())
        .format(date)
}

/**
 * This is the card shape; SafetyEmptyCard draws its dashed outline with the same 16dp radius.
 */
private val SafetyCardShape = RoundedCornerShape(16.dp)
/**
 * A 999dp radius is capped at half the button's height, which gives a full pill shape at any size.
 */
private val SafetyGhostShape = RoundedCornerShape(999.dp)

/**
 * With no start or end given, the gradient runs from the top-left to the bottom-right of the 38dp
 * monogram circle.
 */
private val MonogramFill =
    Brush.linearGradient(
        listOf(
            Color(0xFFDFE7EE),
            Color(0xFFB9C6D3),
        ),
    )
