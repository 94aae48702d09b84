/*
 * Opens a trimmed URL in a browser Custom Tab; blank or whitespace-only input returns without
 * launching anything.
 */
package com.lanvotia.anyaudioguide.ui.util

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

fun openCustomTab(context: Context, url: String) {
    val trimmed = url.trim()
    if (trimmed.isBlank()) return
    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(trimmed))
}
