package com.lanvotia.anyaudioguide.data.realtime

/**
 * Only a **server-side transition** should reset broadcast state;
 * the Guest's broadcast state is reset exactly when [serverChanged] is true.
 */
internal fun shouldResetGuestBroadcast(serverChanged: Boolean): Boolean = serverChanged
