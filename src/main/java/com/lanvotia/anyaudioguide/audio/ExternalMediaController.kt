package com.lanvotia.anyaudioguide.audio

// Spotify remote control is preferred whenever it is available.
fun prefersSpotifyRemote(spotifyAvailable: Boolean): Boolean = spotifyAvailable

// Decides when the guide's own playback should be boosted over music. While the guide is already
// playing, the current boost state is kept so it does not flap; otherwise the boost needs audible
// music volume and other audio playing.
fun guideOverMusicBoost(
    musicVolume: Int,
    otherAudioActive: Boolean,
    selfAlreadyPlaying: Boolean,
    boostAlreadyOn: Boolean,
): Boolean {
    // Music volume and other audio are ignored here.
    if (selfAlreadyPlaying) return boostAlreadyOn
    // Music volume 0 never boosts, even when other audio is active.
    return musicVolume > 0 && otherAudioActive
}
