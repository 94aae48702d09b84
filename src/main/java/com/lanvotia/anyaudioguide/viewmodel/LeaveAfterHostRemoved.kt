/*
 * Leaves the shared tour as a guest after the host removes this user, passing the removed-you
 * message string.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

internal suspend fun GuideViewModel.leaveAfterHostRemoved(
    active: TripEntity,
    serverId: Long,
) {
    leaveSharedTourAsGuest(
        active.id,
        serverId,
        context.getString(R.string.msg_host_removed_you),
    )
}
