package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.CoroutineScope

/** Link → connect from settings, forcing re-auth if that fails; unlink → force re-auth on the next link. */
internal class SpotifyLinkCoroutine(
    private val linked: Boolean,
    private val vm: SettingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (linked) {
            val ok = vm.spotifyRemote.connectFromSettings()
            if (ok) vm.log.ui("spotify_link_ok", "") else {
                // A failed connect and an unlink both set force re-auth, so the next link does not
                // rely on the previous authorisation.
                vm.appSettings.setSpotifyForceReauth(true)
                vm.log.ui("spotify_link_fail", "")
            }
        } else {
            vm.appSettings.setSpotifyForceReauth(true)
            vm.log.ui("spotify_unlink", "")
        }
    }
}
