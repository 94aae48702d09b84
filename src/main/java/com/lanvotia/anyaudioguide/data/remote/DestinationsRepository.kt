package com.lanvotia.anyaudioguide.data.remote

/** Extracts the graphic UUID from a `…/v1/graphics/{uuid}` path or URL (or its last segment), else null. */
fun graphicPublicIdFromUrl(pathOrUrl: String?): String? {
    if (pathOrUrl.isNullOrBlank()) return null
    val marker = "/v1/graphics/"
    val idx = pathOrUrl.indexOf(marker)
    val raw = if (idx >= 0) pathOrUrl.substring(idx + marker.length) else pathOrUrl.substringAfterLast('/')
    val cleaned = raw.substringBefore('?').substringBefore('#').trim()
    // Checks shape only: 36 characters with four hyphens. A bare UUID without the marker also
    // passes.
    return cleaned.takeIf { it.length == 36 && it.count { c -> c == '-' } == 4 }
}
