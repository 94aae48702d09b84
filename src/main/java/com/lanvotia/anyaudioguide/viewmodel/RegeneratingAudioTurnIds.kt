package com.lanvotia.anyaudioguide.viewmodel

/**
 * Union the [regenerating] and [pending] sets into one set the UI
 * can read off a single flow.
 */
suspend fun regeneratingAudioTurnIds(regenerating: Set<Long>, pending: Set<Long>): Set<Long> = regenerating + pending
