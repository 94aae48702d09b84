/*
 * Pairs the URL and the text of a share invite.
 */
package com.lanvotia.anyaudioguide.ui.components

data class ShareInviteContent(
    val shareUrl: String,
    val shareText: String,
)
