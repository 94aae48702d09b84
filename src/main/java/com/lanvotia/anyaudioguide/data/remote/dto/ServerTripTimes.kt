package com.lanvotia.anyaudioguide.data.remote.dto

import java.time.Instant
import java.time.OffsetDateTime

/** [ServerTripDto.updated_at] in epoch milliseconds; 0 when absent or unreadable. */
fun ServerTripDto.updatedAtMs(): Long = isoToEpochMs(updated_at)

/** [ServerTripDto.last_opened_at] in epoch milliseconds; 0 when absent or unreadable. */
fun ServerTripDto.lastOpenedAtMs(): Long = isoToEpochMs(last_opened_at)

private fun isoToEpochMs(raw: String?): Long {
    if (raw.isNullOrBlank()) return 0L
    return runCatching { Instant.parse(raw).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
        .getOrDefault(0L)
}
