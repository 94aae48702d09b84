package com.lanvotia.anyaudioguide.domain.model

import java.util.Locale

/**
 * Merges per-stop visit / skip / current progress across sync cycles using [placeKey]
 * (server id when present, otherwise normalized name). Server statuses win when [remoteRevision]
 * is higher, when the local current stop is not among the remote keys, or when visit counts and
 * current position already agree; otherwise local statuses are kept per key.
 */
object StopProgressMerge {

    fun placeKey(serverPlaceId: Long?, name: String): String {
        val idPart = serverPlaceId?.takeIf { it > 0L }?.toString().orEmpty()
        if (idPart.isNotEmpty()) return idPart + "\u0000"
        return "\u0000" + name.trim().lowercase(Locale.ROOT)
    }

    fun resolveStatuses(
        localKeys: List<String>,
        localStatuses: List<String>,
        remoteKeys: List<String>,
        remoteStatuses: List<String>,
        localRevision: Int = 0,
        remoteRevision: Int = 0
    ): List<String> {
        require(localKeys.size == localStatuses.size)
        require(remoteKeys.size == remoteStatuses.size)
        // Either side being empty returns the remote list, even when it is remote that is empty.
        if (localKeys.isEmpty() || remoteKeys.isEmpty()) return remoteStatuses
        if (remoteRevision > localRevision) return remoteStatuses

        val localByKey = localKeys.zip(localStatuses).toMap()
        // Only the first CURRENT entry is used as the local current stop.
        val localCurrentKey = localKeys.zip(localStatuses).firstOrNull { (_, status) ->
            status.equals(StopStatus.CURRENT.name, ignoreCase = true)
        }?.first
        val remoteCurrentIndex = remoteStatuses.indexOfFirst {
            it.equals(StopStatus.CURRENT.name, ignoreCase = true)
        }
        val localCurrentRemoteIndex = localCurrentKey?.let { key -> remoteKeys.indexOf(key) } ?: -1
        val localVisited = localStatuses.count { it.equals(StopStatus.VISITED.name, ignoreCase = true) }
        val remoteVisited = remoteStatuses.count { it.equals(StopStatus.VISITED.name, ignoreCase = true) }

        // Local statuses win only when the local current stop exists remotely, unless visit counts
        // and current position already agree.
        val preferLocal = localCurrentRemoteIndex >= 0 &&
            !(localVisited == remoteVisited && localCurrentRemoteIndex == remoteCurrentIndex && remoteCurrentIndex >= 0)
        if (!preferLocal) return remoteStatuses

        // The output follows remote order and length. Keys that exist only locally are dropped,
        // and missing or blank local statuses take the remote value.
        return remoteKeys.mapIndexed { index, key ->
            val localStatus = localByKey[key]
            if (localStatus.isNullOrBlank()) remoteStatuses[index] else localStatus
        }
    }
}
