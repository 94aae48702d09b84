package com.lanvotia.anyaudioguide.data.remote

/**
 * Picks how a pack's audio is refreshed from its local audio version and the remote one.
 */
fun packAudioRefresh(localVersion: Int?, remoteVersion: Int): PackAudioRefresh = when {
    // A non-positive remote version is checked first, so it wins even without a local version.
    remoteVersion <= 0 -> PackAudioRefresh.TextHash
    localVersion == null -> PackAudioRefresh.RecordOnly
    localVersion != remoteVersion -> PackAudioRefresh.ReplaceCombo
    else -> PackAudioRefresh.TextHash
}
