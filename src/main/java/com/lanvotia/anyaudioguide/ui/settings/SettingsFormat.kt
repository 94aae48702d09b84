package com.lanvotia.anyaudioguide.ui.settings

/** Human-readable byte size (B, KB or MB). */
internal fun formatByteSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    // 1536 gives "1.5 KB"; the decimal separator follows the default locale.
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
