package com.lanvotia.anyaudioguide.viewmodel

/** A non-positive server revision accepts any cached route. */
fun isRouteCacheRevisionCurrent(cachedStopRevision: Int, serverRevision: Int): Boolean =
    serverRevision <= 0 || cachedStopRevision == serverRevision
