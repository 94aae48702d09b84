/*
 * Leaves the shared tour as a guest when the host ends sharing, passing the host-ended message
 * string.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

internal suspend fun GuideViewModel.leaveAfterHostEnded(
    active: TripEntity,
    serverId: Long,
) {
    leaveSharedTourAsGuest(
        active.id,
        serverId,
        context.getString(R.string.msg_host_ended_sharing),
    )
}
