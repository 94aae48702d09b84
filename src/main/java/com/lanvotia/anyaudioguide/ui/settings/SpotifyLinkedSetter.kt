/*
 * Passes each Spotify linked state unchanged to the view model, as a reusable (Boolean) -> Unit
 * callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class SpotifyLinkedSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(linked: Boolean) = viewModel.setSpotifyLinked(linked)
}
