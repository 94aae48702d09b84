/*
 * Turns guide pipeline state, connectivity and guest session flags into title and detail text, and
 * shows a dialog for recoverable errors. guideStatusCopy checks connectivity first and only then
 * maps each pipeline state. guestGuideStatusCopy checks offline, then catching-up, then picks a
 * host name with resolveGuestHostName and its possessive form with guestHostPossessive.
 * GuideStatusBanner composes only for a recoverable Error and builds its text either directly or
 * through guideStatusCopy.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.i18n.DurationCopy
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.components.BrandPrimaryButton
import com.lanvotia.anyaudioguide.ui.components.BrandSecondaryButton

fun guideStatusCopy(
    context: android.content.Context,
    state: GuidePipelineState,
    isOnline: Boolean,
    itineraryEmpty: Boolean = false,
    hasQueuedOfflineMessage: Boolean = false,
    handsFree: Boolean = false,
    /** Silence timeout shown for hands-free recording. */
    handsFreeSilenceSec: Int = 4,
    /** Silence timeout shown for tap-to-speak recording. */
    tapToSpeakSilenceSec: Int = 5,
): GuideStatusCopy {
    // Offline overrides every pipeline state, so while isOnline is false even Recording or Error
    // shows offline copy. The queued flag only selects the detail text.
    if (!isOnline) {
        return if (hasQueuedOfflineMessage) {
            GuideStatusCopy(
                title = context.getString(R.string.guide_status_offline_title),
                detail = context.getString(R.string.guide_status_offline_queued),
            )
        } else {
            GuideStatusCopy(
                title = context.getString(R.string.guide_status_offline_title),
                detail = GuideServiceUnavailable.offline(context),
            )
        }
    }
    // Recording, Transcribing and Error build their detail from runtime values. Generating,
    // Synthesizing and Playing use a fixed title with empty detail, and Generating also switches
    // its title on itineraryEmpty.
    return when (state) {
        // An empty itinerary gets its own title and prompt. Otherwise Idle shows the ready text.
        GuidePipelineState.Idle -> if (itineraryEmpty) {
            GuideStatusCopy(
                title = context.getString(R.string.guide_status_idle_empty_title),
                detail = context.getString(R.string.guide_status_idle_empty_detail),
            )
        } else {
            GuideStatusCopy(
                title = context.getString(R.string.guide_status_idle_ready_title),
                detail = context.getString(R.string.guide_status_idle_ready_detail),
            )
        }

        is GuidePipelineState.Recording ->
            GuideStatusCopy(
                title = context.getString(R.string.guide_status_recording_title),
                detail = if (handsFree) {
                    // Both recording variants pass the same fixed four-minute maximum. Only the
                    // silence timeout differs between hands-free and tap-to-speak.
                    DurationCopy.guideRecordingDetailHandsFree(
                        context,
                        silenceSec = handsFreeSilenceSec,
                        maxMinutes = 4,
                    )
                } else {
                    DurationCopy.guideRecordingDetail(
                        context,
                        silenceSec = tapToSpeakSilenceSec,
                        maxMinutes = 4,
                    )
                },
            )

        is GuidePipelineState.Transcribing -> GuideStatusCopy(
            title = context.getString(R.string.guide_status_transcribing_title),
            detail = state.previewText ?: "",
        )
        is GuidePipelineState.Generating -> GuideStatusCopy(
            title = context.getString(
                if (itineraryEmpty) R.string.guide_status_generating_empty_title
                else R.string.guide_status_generating_title,
            ),
            detail = "",
        )
        is GuidePipelineState.Synthesizing -> GuideStatusCopy(
            title = context.getString(R.string.guide_status_synthesizing_title),
            detail = "",
        )
        is GuidePipelineState.Playing -> GuideStatusCopy(
            title = context.getString(R.string.guide_status_playing_title),
            detail = "",
        )
        is GuidePipelineState.Error -> GuideStatusCopy(
            title = state.message,
            detail = if (state.recoverable) context.getString(R.string.guide_status_error_retry) else "",
        )
    }
}

/**
 * Guest copy does not depend on pipeline state. The checks run in order: offline, then catching
 * up, then playing versus following.
 */
fun guestGuideStatusCopy(
    context: android.content.Context,
    isOnline: Boolean,
    catchingUp: Boolean,
    isPlaying: Boolean,
    leaderLabel: String?,
    hostDisplayName: String? = null,
): GuideStatusCopy {
    if (!isOnline) {
        return GuideStatusCopy(
            title = context.getString(R.string.guide_status_offline_title),
            detail = context.getString(R.string.guide_guest_offline_detail),
        )
    }
    // Catching up returns before any host-name work, so the host name appears only in the playing
    // and following texts.
    if (catchingUp) {
        return GuideStatusCopy(
            title = context.getString(R.string.guide_guest_catching_up_title),
            detail = context.getString(R.string.guide_guest_catching_up_detail),
        )
    }
    // Example: hostDisplayName "  Guide 1 " yields "Guide 1". A null display name with leaderLabel
    // "LEADING" falls back to the localized "the host" string.
    val hostName = resolveGuestHostName(
        hostDisplayName = hostDisplayName,
        leaderLabel = leaderLabel,
        theHost = context.getString(R.string.guide_guest_the_host),
    )
    // Both formatted possessive strings are built with hostName up front. guestHostPossessive
    // keeps one of them.
    val hostPossessive = guestHostPossessive(
        hostName = hostName,
        theHost = context.getString(R.string.guide_guest_the_host),
        possessiveTheHost = context.getString(R.string.guide_guest_possessive_the_host),
        possessiveS = context.getString(R.string.guide_guest_possessive_s, hostName),
        possessive = context.getString(R.string.guide_guest_possessive, hostName),
    )
    return if (isPlaying) {
        GuideStatusCopy(
            title = context.getString(R.string.guide_guest_listening_title, hostName),
            detail = context.getString(R.string.guide_guest_listening_detail),
        )
    } else {
        GuideStatusCopy(
            title = context.getString(R.string.guide_guest_following_title, hostName),
            detail = context.getString(R.string.guide_guest_following_detail, hostPossessive),
        )
    }
}

/**
 * Prefers a non-blank trimmed [hostDisplayName], then a [leaderLabel] that is not a generic
 * "Leading"/"host" label, and otherwise falls back to [theHost].
 */
fun resolveGuestHostName(
    hostDisplayName: String?,
    leaderLabel: String?,
    theHost: String,
): String {
    // The return inside let exits resolveGuestHostName. A name that is blank after trimming falls
    // through to the leader label.
    hostDisplayName?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    if (leaderLabel != null && leaderLabel.isNotBlank()) {
        // Only the whole label is compared, ignoring case, so "Host A" is accepted while "HOST" is
        // rejected.
        val looksLikeHost = !leaderLabel.equals("Leading", ignoreCase = true) &&
            !leaderLabel.equals("host", ignoreCase = true)
        if (looksLikeHost) return leaderLabel
    }
    return theHost
}

fun guestHostPossessive(
    hostName: String,
    theHost: String,
    possessiveTheHost: String,
    possessiveS: String,
    possessive: String,
): String =
    when {
        // This case-insensitive match against the fallback is checked before the "s" rule. That
        // way the localized fallback always takes its own possessive, even if it ends in "s".
        hostName.equals(theHost, ignoreCase = true) -> possessiveTheHost
        // Example: a name ending in "S" or "s" takes possessiveS, while "Guide 1" takes
        // possessive.
        hostName.endsWith("s", ignoreCase = true) -> possessiveS
        else -> possessive
    }

@Composable
fun GuideStatusBanner(
    state: GuidePipelineState,
    isOnline: Boolean,
    onRetry: () -> Unit,
    onCancel: () -> Unit = {},
    itineraryEmpty: Boolean = false,
    hasQueuedOfflineMessage: Boolean = false,
    hideIdleHints: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Any state other than Error returns without composing anything. Non-recoverable errors also
    // produce no dialog.
    val error = state as? GuidePipelineState.Error ?: return
    if (!error.recoverable) return

    // With hideIdleHints, guideStatusCopy is bypassed, so the error message shows even when
    // offline. Otherwise offline copy replaces the error text.
    val bannerCopy =
        if (hideIdleHints) {
            // Only the error message and the retry hint.
            GuideStatusCopy(
                title = error.message,
                detail = context.getString(R.string.guide_status_error_retry),
            )
        } else {
            // Since state is a recoverable Error here, this yields either offline copy or the
            // error message with the retry hint.
            guideStatusCopy(context, state, isOnline, itineraryEmpty, hasQueuedOfflineMessage)
        }
    // A blank detail becomes a null body. The dismiss callback does nothing, so only Cancel and
    // Retry reach the caller's callbacks.
    AaDialog(
        title = bannerCopy.title,
        body = bannerCopy.detail.takeIf { it.isNotBlank() },
        onDismiss = { },
        false,
        false,
        actions = {
            BrandSecondaryButton(
                onClick = onCancel,
                modifier = Modifier.weight(1f),
                compact = true,
            ) {
                Text("Cancel")
            }
            BrandPrimaryButton(
                onClick = onRetry,
                modifier = Modifier.weight(1f),
                compact = true,
            ) {
                Text("Retry")
            }
        },
    )
}
