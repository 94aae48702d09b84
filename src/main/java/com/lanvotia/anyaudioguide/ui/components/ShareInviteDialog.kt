/*
 * Shows a sheet for handing out a tour invite: a QR code of the share URL, a short code, a
 * readable link, copy buttons and a system share action. BroadcastTourSheet derives the QR bitmap,
 * code and display link from content.shareUrl and remembers them keyed on that URL, so a new URL
 * arriving after onRefresh recomputes all three. Each InviteValueRow shows one labelled value and
 * calls copyText through its copy button, and encodeQrBitmap draws the QR matrix into a bitmap.
 * While content is null or its URL is blank, both rows show the loading string and copy and share
 * do nothing.
 */
package com.lanvotia.anyaudioguide.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun BroadcastTourSheet(
    content: ShareInviteContent?,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
) {
    val context = LocalContext.current
    val loading = stringResource(R.string.share_invite_loading)
    // hasShare guards every copy and share callback, so the content!! dereferences below only run
    // when content is non-null.
    val hasShare = content != null && content.shareUrl.isNotBlank()
    // Keying on the URL means the 512×512 encode (262,144 setPixel calls) runs once per URL rather
    // than on every recomposition; a null result hides the QR block.
    val qr = remember(content?.shareUrl) {
        content?.takeIf { it.shareUrl.isNotBlank() }?.let { encodeQrBitmap(it.shareUrl, 512) }
    }
    // The code is the last path segment of the share URL, without the query.
    val pin = remember(content?.shareUrl, loading) {
        if (!hasShare) loading else content!!.shareUrl.substringAfterLast('/').substringBefore('?')
    }
    // loading is a key as well, so a change in the resource string (for example after a locale
    // change) refreshes the placeholder.
    val displayLink = remember(content?.shareUrl, loading) {
        if (!hasShare) loading else content!!.shareUrl.removePrefix("https://").removePrefix("http://")
    }
    AaSheet(
        title = stringResource(R.string.share_invite_title),
        body = stringResource(R.string.share_invite_body),
        onDismiss = onDismiss,
        titleAction = {
            IconButton(
                onClick = onRefresh,
                modifier = Modifier.size(44.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = stringResource(R.string.share_invite_refresh),
                    modifier = Modifier.size(AaHeaderIconSize),
                    tint = BrandColors.navy,
                )
            }
        },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When encoding failed or there is no URL, the rows start right after the 16dp
                // spacer with no QR gap.
                qr?.let { bmp ->
                    Spacer(Modifier.height(4.dp))
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = stringResource(R.string.share_invite_qr_cd),
                        modifier = Modifier.size(196.dp),
                    )
                    Spacer(Modifier.height(2.dp))
                }
                Spacer(Modifier.height(16.dp))
                // pin holds the loading placeholder when there is no share, which is why onCopy
                // checks hasShare before copying.
                InviteValueRow(
                    icon = Icons.Default.Sensors,
                    label = stringResource(R.string.share_invite_code),
                    value = pin,
                    valueFontSize = 15.sp,
                    valueLetterSpacing = 1.35.sp,
                    onCopy = { if (hasShare) copyText(context, pin) },
                )
                Spacer(Modifier.height(8.dp))
                // The link row copies the full shareUrl, not the shortened displayLink shown in
                // the row.
                InviteValueRow(
                    icon = Icons.Default.Link,
                    label = stringResource(R.string.share_invite_link),
                    value = displayLink,
                    valueFontSize = 13.sp,
                    valueLetterSpacing = 0.sp,
                    onCopy = { if (hasShare) copyText(context, content!!.shareUrl) },
                )
            }
        },
        actions = {
            AaDialogSecondary(
                label = stringResource(R.string.share_invite_close),
                onClick = onDismiss,
            )
            AaDialogPrimary(
                label = stringResource(R.string.share_invite_share),
                onClick = {
                        if (hasShare) {
                            // The sent text is shareText, which can differ from shareUrl;
                            // createChooser makes the system show the app picker on every share.
                            val share = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, content!!.shareText)
                            }
                            context.startActivity(
                                Intent.createChooser(
                                    share,
                                    context.getString(R.string.trip_setup_share_invite_chooser),
                                ),
                            )
                        }
                    },
            ) {
                Icon(imageVector = Icons.Default.Share, contentDescription = null)
            }
        },
    )
}

/**
 * Draws one rounded, bordered value row with at least 56dp height, a leading icon, a label above
 * the value, and a trailing 44dp copy button.
 */
@Composable
private fun InviteValueRow(
    icon: ImageVector,
    label: String,
    value: String,
    valueFontSize: androidx.compose.ui.unit.TextUnit,
    valueLetterSpacing: androidx.compose.ui.unit.TextUnit,
    onCopy: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(BrandColors.ivory, RoundedCornerShape(10.dp))
            .border(1.dp, BrandColors.navy.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(start = 14.dp, top = 9.dp, end = 6.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = BrandColors.goldDeep)
        // weight(1f) gives the text column all the leftover width, which keeps the copy button
        // pinned at the end even when the value is long.
        Column(modifier = Modifier.weight(1f)) {
            BrandGoldEyebrow(label)
            Text(
                text = value,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = valueFontSize,
                    letterSpacing = valueLetterSpacing,
                    lineHeight = 17.5.sp,
                ),
                color = BrandColors.navy,
            )
        }
        IconButton(
            onClick = onCopy,
            modifier = Modifier.size(44.dp),
        ) {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = stringResource(R.string.share_invite_copy),
                modifier = Modifier.size(AaHeaderIconSize),
                tint = BrandColors.textPrimary,
            )
        }
    }
}

/**
 * Replaces the current primary clip with a plain-text clip that has a null label.
 */
private fun copyText(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(null, text))
}

/**
 * Returns null for blank text, and runCatching also turns any exception from encoding or bitmap
 * allocation into null. The hints ask for a one-module quiet zone and UTF-8 so that non-ASCII text
 * encodes.
 */
private fun encodeQrBitmap(text: String, sizePx: Int): Bitmap? {
    if (text.isBlank()) return null
    return runCatching {
        val hints = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // The writer scales the matrix to sizePx by sizePx, so each matrix coordinate maps to
        // exactly one bitmap pixel in the loops below.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val dark = android.graphics.Color.rgb(0x0F, 0x2A, 0x4D)
        val light = android.graphics.Color.rgb(0xF7, 0xF3, 0xED)
        for (y in 0 until sizePx) {
            for (x in 0 until sizePx) {
                // A true matrix cell is a dark module. Pixels are written one at a time, which is
                // simple but costs sizePx squared calls.
                bmp.setPixel(x, y, if (matrix[x, y]) dark else light)
            }
        }
        bmp
    }.getOrNull()
}
