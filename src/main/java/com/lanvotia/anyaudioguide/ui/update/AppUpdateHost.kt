/*
 * Shows the in-app update prompt that the view model's state asks for. AppUpdateHost collects
 * uiState, tells the view model once that the host has started, and then picks a surface by
 * severity. Blocking gets a full-screen gate that cannot be left with back. NagMinor and
 * OptionalPatch get a dismissible dialog. Both surfaces are stateless and send every user action
 * back through view model callbacks. Each surface derives idle, downloading and ready states from
 * downloadProgress and apkReady, and those states choose the texts, the progress rows and which
 * callback each button calls.
 */
package com.lanvotia.anyaudioguide.ui.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.update.UpdateSeverity
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.i18n.SiteUrls
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost
import com.lanvotia.anyaudioguide.ui.util.openCustomTab
import java.util.Locale

/** Package id of the app's Play Store listing. */
private const val PlayPackage = "com.lanvotia.anyaudioguide"

/**
 * Thin host for the in-app update surfaces: the non-dismissible [BlockingUpdateScreen] and the
 * dismissible [SoftUpdateDialog] (`NagMinor` / `OptionalPatch`). Renders nothing when
 * [AppUpdateViewModel] has no prompt to show.
 */
@Composable
fun AppUpdateHost(viewModel: AppUpdateViewModel = hiltViewModel()) {
    // Collection follows the lifecycle, so state updates stop reaching this composable while the
    // owner is below STARTED, and a fresh value is read when it comes back.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The Unit key runs this once each time the host enters composition, not on every
    // recomposition. Leaving and re-entering composition calls onHostStarted again.
    LaunchedEffect(Unit) { viewModel.onHostStarted() }

    // The host emits nothing at all unless the view model both wants a prompt and has a real
    // severity. Both checks must pass before either surface is built.
    if (!state.showPrompt || state.severity == UpdateSeverity.None) return

    when (state.severity) {
        // The required version falls back to an empty string when no manifest is loaded, and the
        // screen then shows a dash for it. The view model's blocked flag drives the offline
        // wording and disables the main button. The help link is localized with the current app
        // language tag.
        UpdateSeverity.Blocking -> BlockingUpdateScreen(
            installedVersion = BuildConfig.VERSION_NAME,
            requiredVersion = state.manifest?.versionName.orEmpty(),
            offline = state.blocked,
            downloadProgress = state.downloadProgress,
            ready = state.apkReady,
            error = state.errorMessage,
            onUpdate = viewModel::onPrimaryAction,
            onWhyRequired = {
                openCustomTab(context, SiteUrls.helpRequiredUpdate(AppLocaleController.currentAppLanguageTag()))
            },
        )

        // A missing manifest gives sizeBytes 0. The dialog then shows the background-only size
        // hint and has no advertised size to fall back on for the progress total.
        UpdateSeverity.NagMinor, UpdateSeverity.OptionalPatch -> SoftUpdateDialog(
            severity = state.severity,
            versionName = state.manifest?.versionName.orEmpty(),
            sizeBytes = state.manifest?.sizeBytes ?: 0L,
            downloadProgress = state.downloadProgress,
            downloadBytesRead = state.downloadBytesRead,
            downloadBytesTotal = state.downloadBytesTotal,
            ready = state.apkReady,
            error = state.errorMessage,
            onPrimary = viewModel::onPrimaryAction,
            onLater = viewModel::onLater,
            onCancelDownload = viewModel::onCancelDownload,
            onInstallWhenReady = viewModel::onInstallWhenReady,
        )

        UpdateSeverity.None -> Unit
    }
}

/**
 * This gate fills its parent and swallows back presses. Its single main button either sends the
 * user to the store listing or calls the view model's primary action, depending on whether a
 * download exists or an APK is ready.
 */
@Composable
private fun BlockingUpdateScreen(
    installedVersion: String,
    requiredVersion: String,
    offline: Boolean,
    downloadProgress: Float?,
    ready: Boolean,
    error: String?,
    onUpdate: () -> Unit,
    onWhyRequired: () -> Unit,
) {
    val context = LocalContext.current
    // The empty handler consumes back presses while this screen is composed, so back cannot close
    // the gate.
    BackHandler(enabled = true) { /* non-dismissible blocking gate */ }

    val foreground = BrandColors.cream
    // Secondary text uses the same cream as the title at 78% alpha.
    val muted = foreground.copy(alpha = 0.78f)
    val gold = BrandColors.gold

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.navyDeep)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The artwork is drawn first, so the column below draws over it. FillWidth keeps its
        // aspect ratio and pins it to the top.
        Image(
            painter = painterResource(R.drawable.login_bg_top),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter),
            contentScale = ContentScale.FillWidth,
            alignment = Alignment.TopCenter,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this block all the height the button column does not use. The
            // message is centred in that space and the buttons stay at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 34.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.login_logo_column_dark),
                    contentDescription = null,
                    modifier = Modifier.size(76.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(22.dp))
                Text(
                    text = stringResource(R.string.update_required_title),
                    color = foreground,
                    fontSize = 31.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = cormorantGaramond,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // The offline wording replaces the normal body whenever the view model reports the
                // update as blocked.
                Text(
                    text = if (offline) {
                        stringResource(R.string.update_required_offline)
                    } else {
                        stringResource(R.string.update_required_body)
                    },
                    color = muted,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = jost,
                    textAlign = TextAlign.Center,
                )
                // The line is shown when either version is known, and a blank side is replaced by
                // an en dash. For example, installed "1.4.0" with an empty required version shows
                // "1.4.0" and "–".
                if (installedVersion.isNotBlank() || requiredVersion.isNotBlank()) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = stringResource(
                            R.string.update_required_versions,
                            installedVersion.ifBlank { "–" },
                            requiredVersion.ifBlank { "–" },
                        ),
                        color = gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = jost,
                        textAlign = TextAlign.Center,
                    )
                }
                // The bar is shown only while a download exists, has not finished, and the gate is
                // not offline. The value is clamped, so a reported 1.2 draws as full and -0.1 as
                // empty.
                if (downloadProgress != null && !ready && !offline) {
                    Spacer(Modifier.height(16.dp))
                    LinearProgressIndicator(
                        progress = { downloadProgress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = gold,
                        trackColor = foreground.copy(alpha = 0.25f),
                    )
                }
                if (!error.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(text = error, color = gold, textAlign = TextAlign.Center)
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Enabled only when online and either the APK is ready or no download has started,
                // so the button is disabled during a download. Ready calls the view model to
                // install. With no download yet, a click opens the store listing, and onUpdate
                // runs only if no store or browser can take it. The label gives ready priority
                // over offline, so a ready APK still reads as install while offline, even though
                // the button is disabled then.
                Button(
                    onClick = {
                        when {
                            ready -> onUpdate()
                            downloadProgress != null -> onUpdate()
                            else -> openPlayListingOr(context, onUpdate)
                        }
                    },
                    enabled = !offline && (ready || downloadProgress == null),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gold,
                        contentColor = Color.White,
                        disabledContainerColor = gold.copy(alpha = 0.4f),
                        disabledContentColor = Color.White.copy(alpha = 0.8f),
                    ),
                ) {
                    Text(
                        text = when {
                            ready -> stringResource(R.string.update_install)
                            offline -> stringResource(R.string.update_waiting_network)
                            downloadProgress != null -> stringResource(R.string.update_download)
                            else -> stringResource(R.string.update_required_play)
                        },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = jost,
                    )
                }
                // Opens the help page that the host supplies. It stays usable in every state,
                // including offline.
                TextButton(onClick = onWhyRequired) {
                    Text(
                        text = stringResource(R.string.update_required_why),
                        color = BrandColors.cream.copy(alpha = 0.78f),
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = jost,
                    )
                }
            }
        }
    }
}

/**
 * Tries the store app's market link first, then the web listing, and launches whichever one
 * resolves first. The fallback runs only when neither could be started.
 */
private fun openPlayListingOr(context: Context, fallback: () -> Unit) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context passed in is not an
    // Activity.
    val market = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=$PlayPackage"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val web = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=$PlayPackage"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // resolveActivity returns null when nothing can handle the intent. The catch covers a launch
    // that fails after resolving, which then also falls through to the fallback.
    try {
        if (market.resolveActivity(context.packageManager) != null) {
            context.startActivity(market)
            return
        }
        if (web.resolveActivity(context.packageManager) != null) {
            context.startActivity(web)
            return
        }
    } catch (_: ActivityNotFoundException) {
    }
    fallback()
}

/**
 * Dismissible in-app update dialog for [UpdateSeverity.NagMinor] and [UpdateSeverity.OptionalPatch].
 * Once a download has started, dismissing the dialog switches to "install when ready" instead of
 * cancelling it; "Cancel" stops the download explicitly.
 */
@Composable
private fun SoftUpdateDialog(
    severity: UpdateSeverity,
    versionName: String,
    sizeBytes: Long,
    downloadProgress: Float?,
    downloadBytesRead: Long,
    downloadBytesTotal: Long?,
    ready: Boolean,
    error: String?,
    onPrimary: () -> Unit,
    onLater: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstallWhenReady: () -> Unit,
) {
    // Downloading means a progress value exists but the APK is not ready yet. The bar and
    // percentage wait until the first bytes arrive, so right after a start neither a bar nor a
    // percentage is drawn.
    val downloading = downloadProgress != null && !ready
    val determinateProgress = downloading && downloadBytesRead > 0L
    // Prefer the byte total reported by the download; fall back to the advertised size.
    val totalBytes = downloadBytesTotal?.takeIf { it > 0L } ?: sizeBytes.takeIf { it > 0L }
    // While a download is running, dismissing (scrim tap / back) hands off to "install when ready"
    // instead of aborting the transfer.
    val onDismissRequestSoft: () -> Unit = if (downloading) onInstallWhenReady else onLater
    // usePlatformDefaultWidth = false lets the content fill the window, so this code draws its own
    // scrim and card margins. Back presses still go to onDismissRequest.
    Dialog(
        onDismissRequest = onDismissRequestSoft,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Both sources are remembered so they persist across recompositions. They are paired with
        // a null indication so taps show no ripple.
        val scrimInteraction = remember { MutableInteractionSource() }
        val cardInteraction = remember { MutableInteractionSource() }
        // The full-window Box acts as the scrim. Because it covers the whole dialog window, taps
        // outside the card land here, so it calls the same dismiss handler as back.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BrandColors.navyDeep.copy(alpha = 0.62f))
                .clickable(
                    interactionSource = scrimInteraction,
                    indication = null,
                    onClick = onDismissRequestSoft,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The empty click handler consumes taps on the card, so they never reach the scrim
            // underneath and cannot dismiss the dialog.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .clickable(
                        interactionSource = cardInteraction,
                        indication = null,
                        onClick = {},
                    ),
                shape = RoundedCornerShape(18.dp),
                color = BrandColors.cream,
                contentColor = BrandColors.navy,
                border = BorderStroke(1.dp, BrandColors.gold.copy(alpha = 0.5f)),
                tonalElevation = 0.dp,
                shadowElevation = 26.dp,
            ) {
                Column {
                    Row(
                        modifier = Modifier.padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .background(BrandColors.gold.copy(alpha = 0.22f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A check mark is shown once the APK is ready and a download arrow in
                            // every other state.
                            Icon(
                                imageVector = if (ready) Icons.Filled.Check else Icons.Filled.Download,
                                contentDescription = null,
                                tint = BrandColors.goldInk,
                                modifier = Modifier.size(19.dp),
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            // Ready takes precedence over downloading, and only the idle state
                            // reads the severity. Every severity other than NagMinor gets the
                            // patch title.
                            Text(
                                text = when {
                                    ready -> stringResource(R.string.update_ready_title)
                                    downloading -> stringResource(R.string.update_downloading_title)
                                    severity == UpdateSeverity.NagMinor -> stringResource(R.string.update_minor_title)
                                    else -> stringResource(R.string.update_patch_title)
                                },
                                color = BrandColors.navy,
                                fontSize = 21.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = jost,
                                lineHeight = 26.sp,
                            )
                            // The version name is filled into the downloading and available texts.
                            // It can be empty when no manifest is loaded.
                            Text(
                                text = when {
                                    ready -> stringResource(R.string.update_ready_body)
                                    downloading -> stringResource(R.string.update_downloading_body, versionName)
                                    else -> stringResource(R.string.update_available_body, versionName)
                                },
                                color = BrandColors.onCreamMuted,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Light,
                                fontFamily = jost,
                                lineHeight = 22.sp,
                                modifier = Modifier.padding(top = 9.dp),
                            )
                        }
                    }

                    // The size hint appears only in the idle state. A size of zero or less
                    // switches to the background-only message. For example, 15,728,640 bytes is
                    // shown as "15".
                    if (!downloading && !ready) {
                        Row(
                            modifier = Modifier.padding(start = 22.dp, top = 14.dp, end = 22.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Info,
                                contentDescription = null,
                                tint = BrandColors.onCreamMuted,
                                modifier = Modifier.size(14.dp),
                            )
                            Text(
                                text = if (sizeBytes > 0L) stringResource(R.string.update_size_with_mb, formatUpdateMegabytes(sizeBytes))
                                    else stringResource(R.string.update_size_background_only),
                                color = BrandColors.onCreamMuted,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.Light,
                                fontFamily = jost,
                            )
                        }
                    }

                    if (determinateProgress) {
                        // The null fallback only satisfies the type, because determinateProgress
                        // already implies a progress value. The clamp keeps the bar and the
                        // percentage within 0 to 100.
                        val fraction = downloadProgress?.coerceIn(0f, 1f) ?: 0f
                        LinearProgressIndicator(
                            progress = { fraction },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 22.dp, top = 18.dp, end = 22.dp),
                            color = BrandColors.gold,
                            trackColor = BrandColors.navy.copy(alpha = 0.12f),
                        )
                        Row(
                            modifier = Modifier.padding(start = 22.dp, top = 9.dp, end = 22.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // toInt truncates, so 0.996 shows "99%" and "100%" appears only at a
                            // full fraction.
                            Text(
                                text = "${(fraction * 100).toInt()}%",
                                color = BrandColors.navy,
                                fontSize = 12.5.sp,
                                fontFamily = jost,
                            )
                            // The byte line needs some known total. For example, 5,242,880 read
                            // with no download total and a 20,971,520 advertised size shows "5.0"
                            // of "20". With neither total, only the percentage is shown.
                            if (totalBytes != null) {
                                Text(
                                    text = stringResource(
                                        R.string.update_download_of,
                                        formatUpdateMegabytes(downloadBytesRead),
                                        formatUpdateMegabytes(totalBytes),
                                    ),
                                    color = BrandColors.onCreamMuted,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Light,
                                    fontFamily = jost,
                                )
                            }
                        }
                    }

                    // An error message is shown in every state, below any progress row and above
                    // the buttons.
                    if (!error.isNullOrBlank()) {
                        Text(
                            text = error,
                            modifier = Modifier.padding(start = 22.dp, top = 10.dp, end = 22.dp),
                            color = BrandColors.goldDeep,
                        )
                    }

                    // Downloading offers cancel and install-when-ready. Ready and idle both pair a
                    // dismiss button with onPrimary, so the same primary callback serves both
                    // "install" and "restart now", and what it does next is left to the view
                    // model.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 22.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        when {
                            downloading -> {
                                AaDialogSecondary(
                                    stringResource(R.string.update_cancel),
                                    onCancelDownload,
                                )
                                AaDialogPrimary(
                                    stringResource(R.string.update_install_when_ready),
                                    onInstallWhenReady,
                                )
                            }
                            ready -> {
                                AaDialogSecondary(
                                    stringResource(R.string.update_later),
                                    onLater,
                                )
                                AaDialogPrimary(
                                    stringResource(R.string.update_restart_now),
                                    onPrimary,
                                )
                            }
                            else -> {
                                AaDialogSecondary(
                                    stringResource(R.string.update_not_now),
                                    onLater,
                                )
                                AaDialogPrimary(
                                    stringResource(R.string.update_install),
                                    onPrimary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Divides by 1024², so the figures are binary megabytes. Values at or above 9.95 drop the decimal
 * so they never show as "10.0". For example, 9.96 gives "10" and 9.94 gives "9.9". The default
 * locale sets the decimal separator, so some languages get "9,9".
 */
private fun formatUpdateMegabytes(bytes: Long): String {
    val mb = bytes / (1024.0 * 1024.0)
    val pattern = if (mb >= 9.95) "%.0f" else "%.1f"
    return String.format(Locale.getDefault(), pattern, mb)
}
